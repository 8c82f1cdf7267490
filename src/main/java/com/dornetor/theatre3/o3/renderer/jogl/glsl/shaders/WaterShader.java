/*
 * Prepares a GLSL water program with a six-face cube map and a tiled noise texture. prepareGL
 * requires param_cubemap and param_noisemap, allocates a renderer texture slot for each on first
 * use, and loads the images from disk through AWT before uploading them. It then reads tuning
 * values and a comma-separated water colour. onBind advances a uv offset by the wall time since
 * the previous bind, binds the cube map to unit 0 and the noise texture to unit 1, and uploads
 * colour, offset, fade, alpha, bump and camera values. updateGL hands both texture slots back to
 * the renderer.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.o3.renderer.jogl.GLCaps;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import javax.swing.ImageIcon;

import net.java.games.jogl.GL;

public class WaterShader extends GLSLShader {
    
    /**
     * Face i is loaded from the base name plus suffix i plus the extension, then uploaded to
     * GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, so this order fixes which image lands on which face.
     */
    protected static final String[] cubeFaceSuffixes = {
        "_xpos", "_xneg", "_yneg", "_ypos", "_zpos", "_zneg"
    };
    /**
     * -1 marks a slot that is not yet allocated; prepareGL allocates only in that case, so
     * repeated prepares reuse the same slot.
     */
    private int cubeTextureId = -1;
    private int noiseTextureId = -1;
    
    // Shader configuration
    private float fadeBias;
    private float fadeExp;
    private Vector4 waterColor = new Vector4();
    private Vector2 uvSpeed = new Vector2();
    /**
     * Accumulated texture scroll, starting at zero and advanced in onBind by uvSpeed per second.
     */
    private Vector2 uvOffset = new Vector2(0,0);
    private float alpha;
    /**
     * Wall-clock milliseconds of the previous bind, or of prepareGL before the first bind; used to
     * measure frame time.
     */
    private long lastTime;
    private float bumpForce;
    
    public void prepareGL(GL gl, JoglRenderer renderer) throws Exception {
        
        // Get parameters
        String cubemapFileName = properties.getString("param_cubemap", null);
        String cubemapExtension = properties.getString("param_cubemap_extension", null);
        // A missing cube map or noise map name aborts with an exception before any GL call; only
        // the extension has a default.
        if (cubemapFileName == null){
                throw new Exception("WaterShader::onLoad(GL, Setup) -> param_cubemap not found from shader configuration. Cannot load shader.");
        }

        String noiseFileName = properties.getString("param_noisemap", null);
        if (noiseFileName == null){
                throw new Exception("WaterShader::onLoad(GL, Setup) -> param_noisemap not found from shader configuration. Cannot load shader.");
        }
        
        if(cubemapExtension == null) { cubemapExtension = ".jpg"; }

        if(cubeTextureId == -1 ) {
            cubeTextureId = renderer.allocateTextureSlot();
    	}
        String path = "";
        // Relative names are resolved against the media working directory when one is set, e.g.
        // directory "media" and base "sky" give "media/sky_xpos.jpg" for the first face.
        if ( MediaLoader.getWorkingDirectory() != null ) { path = MediaLoader.getWorkingDirectory() + "/";  }
        gl.glBindTexture(GL.GL_TEXTURE_CUBE_MAP_ARB, cubeTextureId);
        gl.glTexParameterf(GL.GL_TEXTURE_CUBE_MAP_ARB, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
        gl.glTexParameterf(GL.GL_TEXTURE_CUBE_MAP_ARB, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
        // Nearest filtering without mipmaps, so uploading level 0 alone is enough.
        gl.glTexParameterf(GL.GL_TEXTURE_CUBE_MAP_ARB, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_CUBE_MAP_ARB, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        for( int faceNum = 0; faceNum < 6; faceNum++) {
	    	    // ImageIcon waits until the image has loaded. A file it cannot read reports a
	    	    // width of -1, which makes the BufferedImage constructor throw.
	    	    Image img = (new ImageIcon(path + cubemapFileName + cubeFaceSuffixes[faceNum] + cubemapExtension)).getImage(); 
	    	    // Copy the data to the buffer
	        BufferedImage bufferedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
	        // Drawing into a TYPE_INT_RGB image converts any source format to one int per pixel,
	        // packed as 0xRRGGBB.
	        Graphics faceGraphics = bufferedImage.getGraphics();
	        faceGraphics.drawImage(img, 0, 0, null);
	        faceGraphics.dispose();
	        DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
	        int pixelsBuffer[] = ((DataBufferInt) dataBuffer).getData();	
	        // GL_BGRA with UNSIGNED_INT_8_8_8_8_REV reads each int from its lowest byte up as
	        // blue, green, red and alpha, which matches that packing on any byte order. The GL_RGB
	        // internal format drops the alpha byte.
	        gl.glTexImage2D(GL.GL_TEXTURE_CUBE_MAP_POSITIVE_X + faceNum, 0, GL.GL_RGB, 
                img.getWidth(null),
                img.getHeight(null),
	                    0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, pixelsBuffer );
        }
        
        // Same allocate-once rule as the cube map slot.
        if(noiseTextureId == -1) {
            noiseTextureId = renderer.allocateTextureSlot();
        }
        
        gl.glBindTexture(GL.GL_TEXTURE_2D, noiseTextureId);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        
        // The noise file name is used as given, with no suffix or default extension added.
        Image img = (new ImageIcon(path + noiseFileName)).getImage(); 
        // Copy the data to the buffer
        BufferedImage bufferedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics noiseGraphics = bufferedImage.getGraphics();
        noiseGraphics.drawImage(img, 0, 0, null);
        noiseGraphics.dispose();
        DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
        int pixelsBuffer[] = ((DataBufferInt) dataBuffer).getData();	
        // Same packed-int upload as the cube faces, sent to the 2D target.
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, img.getWidth(null), img.getHeight(null), 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, pixelsBuffer );
        
        // Tuning values fall back to the listed defaults when the properties are absent.
        this.alpha = properties.getFloat("param_alpha", 1f);
        this.fadeBias = properties.getFloat("param_fade_bias", 0.3f);
        this.fadeExp = properties.getFloat("param_fade_exp", 6.08f);
        this.uvSpeed.x = properties.getFloat("param_speed_x", 0.01f);
        this.uvSpeed.y = properties.getFloat("param_speed_y", 0.0f);
        this.bumpForce = properties.getFloat("param_bump_force", 0.15f);
        
        String waterColorString = properties.getString("param_water_color", "0.2, 0.3, 0.7, 1.0");
        // Float.parseFloat trims whitespace, so "0.2, 0.3, 0.7, 1.0" parses to (0.2, 0.3, 0.7,
        // 1.0). Any count other than four parts keeps the previous colour, and a non-numeric part
        // throws NumberFormatException.
        String[] waterColorStrings = waterColorString.split(",");
        if(waterColorStrings.length == 4) {
            waterColor.x = Float.parseFloat(waterColorStrings[0]);
            waterColor.y = Float.parseFloat(waterColorStrings[1]);
            waterColor.z = Float.parseFloat(waterColorStrings[2]);
            waterColor.w = Float.parseFloat(waterColorStrings[3]);
        }
        
        // Setting this here makes the first bind measure its delta from prepareGL.
        this.lastTime = System.currentTimeMillis();
    }

    public void updateGL(GL gl, JoglRenderer renderer) {
        // Returns both slots to the renderer; the id fields keep their values.
        if(cubeTextureId != -1) {
            renderer.releaseTextureSlot(cubeTextureId);
        }
        if(noiseTextureId != -1) {
            renderer.releaseTextureSlot(noiseTextureId);
        }
    }

    public void onBind(GL gl, JoglRenderer renderer, Material material) throws Exception {
        
        // Milliseconds since the previous bind; lastTime is then moved forward for the next call.
        long time = System.currentTimeMillis() - lastTime;
        lastTime = System.currentTimeMillis();
        // Seconds times speed, e.g. 16 ms at speed 0.01 adds 0.00016. The offset keeps
        // accumulating and is never wrapped.
        uvOffset.x += (((float) time) / 1000f) * uvSpeed.x;
        uvOffset.y += (((float) time) / 1000f) * uvSpeed.y;
        
        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("WaterShader::prepare(GL, JoglRenderer, JoglMaterial) -> Prep start Error = " + error);}

        // set cube map uniform
        GLCaps.enableTextureUnit(0, gl);
        gl.glBindTexture(GL.GL_TEXTURE_CUBE_MAP_ARB, cubeTextureId);
        setUniformInt(gl, "rl_cube_texture_id", 0);
        
        // set noise texture uniform
        GLCaps.enableTextureUnit(1, gl);
        gl.glBindTexture(GL.GL_TEXTURE_2D, noiseTextureId);
        setUniformInt(gl, "rl_noise_texture_id", 1);
        
        // water color
        setUniformVec4(gl, "water_color", waterColor);
        
        // time
        setUniformFloat(gl, "time_x", uvOffset.x);
        setUniformFloat(gl, "time_y", uvOffset.y);
        setUniformFloat(gl, "fade_bias", fadeBias);
        // fade exp
        setUniformFloat(gl, "fade_exp", fadeExp);
        setUniformFloat(gl, "alpha", alpha);
        setUniformFloat(gl, "bump_force", bumpForce);
        
        // The eye position is sent only when both renderer and camera exist; otherwise the uniform
        // keeps its previous value.
        if(renderer != null && renderer.getCamera() != null) {
            Vector4 eyePos = renderer.getCamera().position;
            setUniformVec3(gl, "eyePos", new Vector3(eyePos.x, eyePos.y, eyePos.z));
        }
        
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("WaterShader::prepare(GL, JoglRenderer, JoglMaterial) -> Prep end Error = " + error); }

    }

}
