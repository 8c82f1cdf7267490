/*
 * Drives a GLSL program from its property keys of the form UNIFORM_<TYPE>_<name>. prepareGL sorts
 * these into tables: constant float and vector values, node names whose positions are looked up on
 * each bind, and textures loaded from files, numbered frame sequences, six-face cube maps or
 * camera-rendered images. onBind uploads lighting built from fixed-function lights and the bound
 * material, then the camera, timer, frame index and every table entry, and binds the textures to
 * consecutive units. updateGL releases every texture and rebuilds empty tables, so nothing is
 * bound until prepareGL runs again.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.engine.scene.node.SceneNode;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.o3.renderer.video.ImageSequencePlayer;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.theatre3.o3.renderer.jogl.GLCaps;
import com.dornetor.theatre3.o3.renderer.jogl.JoglFloatData;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.JoglTexture;
import com.dornetor.theatre3.o3.renderer.jogl.JoglVertexArray;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.java.games.jogl.GL;

public class GenericShader extends GLSLShader {
	
	/**
	 * Face file i is uploaded to target GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, so this array's order
	 * decides which file lands on which face.
	 */
	protected static final String cubeFaceSuffixes[] = {"_xpos","_xneg","_yneg","_ypos","_zpos","_zneg"};
	
	/**
	 * Pairs the texture uploaded from the first frame with the player that prepareGL also attaches
	 * to it as render state.
	 */
	public class ImageSequence {
		public Texture _texture;
		public ImageSequencePlayer _player;
		
		public ImageSequence(Texture texture, ImageSequencePlayer player) {
			_texture = texture;
			_player = player;
		}
	}
	
	/**
	 * The id is a renderer texture slot that loadCubeMap also uses directly as the GL texture
	 * name. The name is the sampler uniform that onBind sets.
	 */
	public class CubeTexture {
		public int _textureID;
		public String _textureName;
		
		public CubeTexture(String name, int texID) {
			_textureName = name;
			_textureID = texID;
		}
	}
	
	/**
	 * GL light numbers as offsets from GL_LIGHT0. The three arrays below are sized from it and
	 * refilled by initLightArrays, so changing this length resizes them all.
	 */
	protected int[] lightIndices = new int[] {1,2,3};
	protected Vector3 lightPositions[] = new Vector3[lightIndices.length];
	protected Vector3 diffuseProducts[] = new Vector3[lightIndices.length];
	protected Vector3 specularProducts[] = new Vector3[lightIndices.length];

	/**
	 * Set in prepareGL; onBind sends the milliseconds since then as "timer".
	 */
	protected long startTime;

	/**
	 * Keyed by uniform name. The float table holds Float values, vec2 holds Vector2, and vec3 and
	 * vec4 both hold Vector4.
	 */
	protected Hashtable floatUniforms;
	protected Hashtable vec2Uniforms;
	protected Hashtable vec3Uniforms;
	protected Hashtable vec4Uniforms;
	
	/**
	 * Map a uniform name to a scene node name whose position is looked up on every bind.
	 */
	protected Hashtable vec2DynamicUniforms;
	protected Hashtable vec3DynamicUniforms;
	protected Hashtable vec4DynamicUniforms;
	
	/**
	 * imageSequences holds ImageSequence, images holds Texture and cubeTextures holds CubeTexture
	 * entries.
	 */
	protected Vector imageSequences;
	protected Vector images;
	protected Vector cubeTextures;
	
	/**
	 * Textures filled by a named camera, created from DYNAMIC_ image values.
	 */
	protected Vector dynamicImages;

	public GenericShader()
	{
		initMaps();
	}
	
	public boolean isSupported()
	{
	    return false;
	}
	
	/**
	 * Also called by updateGL, which swaps in new empty tables rather than clearing the old ones.
	 */
	private void initMaps()
	{
		initLightArrays();
		
		floatUniforms = new Hashtable();
		vec2Uniforms = new Hashtable();
		vec3Uniforms = new Hashtable();
		vec4Uniforms = new Hashtable();
		
		vec2DynamicUniforms = new Hashtable();
		vec3DynamicUniforms = new Hashtable();
		vec4DynamicUniforms = new Hashtable();
		
		imageSequences = new Vector();
		images = new Vector();
		dynamicImages = new Vector();
		cubeTextures = new Vector();
		
		imageSequences = new Vector();
	}
	
	/**
	 * Fills every slot with its own Vector3 so onBind can set values in place on each bind.
	 */
	private void initLightArrays()
	{
		lightPositions = new Vector3[lightIndices.length];
		diffuseProducts = new Vector3[lightIndices.length];
		specularProducts = new Vector3[lightIndices.length];
		
		for(int i=0;i<lightIndices.length;i++)
		{
			lightPositions[i] = new Vector3();
			diffuseProducts[i] = new Vector3();
			specularProducts[i] = new Vector3();
		}
	}
	
	/**
	 * Reads the file relative to the working directory when one is set. On success it allocates a
	 * slot, attaches and uploads the texture and names it after the uniform; on any failure it
	 * returns null.
	 */
	public Texture loadTexture(JoglRenderer renderer, String file, String texName) 
	{
        String texDir = "";
        
        if (MediaLoader.getWorkingDirectory() != null) {
            texDir = (MediaLoader.getWorkingDirectory()) + "/";
        }
		
        BufferedImage img = null;
        
        // A missing or unreadable file makes ImageIO.read return null or throw, and both end up
        // here as a null texture, which the caller skips.
        try {
			img = toIntPixels(ImageIO.read(new File(texDir + file)));
		} catch (Exception e) {
			img = null;
		}
		
		Texture tex = null;
		
		if(img != null)
		{			
			tex = new JoglTexture(renderer,img);
			
			tex.setIndex(renderer.allocateTextureSlot());
			((JoglTexture)tex).attach(renderer);
			((JoglTexture)tex).uploadTo(renderer);
			tex.setName(texName);
		}
		
		return tex;
	}
	
	/**
	 * JoglTexture uploads int-backed pixels, so a file's image is drawn into one. A null image,
	 * from a file ImageIO can't read, throws here.
	 */
	private static BufferedImage toIntPixels(BufferedImage img)
	{
		BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = argb.getGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return argb;
	}
	
	// converts a number such as 9 to 009
	public String padNumber(int number, int len)
	{
		String str = "" + number;
		
		// Numbers already as long as len come back unchanged, e.g. 1234 with len 3 stays "1234".
		while(str.length() < len)
		{
			str = "0" + str;
		}
		
		return str;
	}
	
	/**
	 * Frame i is read from format + padded i + "." + ext, e.g. "anim/f", count 3, 3 zeroes and
	 * "png" read anim/f000.png to anim/f002.png. Any failed frame or player makes the whole
	 * sequence null, and the texture is built from images[0].
	 */
	public ImageSequence loadImageSequence(JoglRenderer renderer, String format, int count, int machineZeroes, String ext, int duration, String texName)
	{
        String texDir = "";
        BufferedImage[] images = null;
                
        texDir = (MediaLoader.getWorkingDirectory() != null)
                ? (MediaLoader.getWorkingDirectory()) + "/"
                : "";
        
        images = new BufferedImage[count];
        
        for(int i=0;i<count;i++)
		{
        	BufferedImage img = null;
                		
			try {
				img = toIntPixels(ImageIO.read(new File(texDir + format + padNumber(i, machineZeroes) + "." + ext)));
			}
			catch (Exception e) {				
				Log.info("GenericShader::loadImageSequence() -> Failed, error loading file '" + texDir + format + padNumber(i, machineZeroes) + "." + ext + "'");
				return null;
			}
			
			images[i] = img;
		}
        
        ImageSequencePlayer seqPlayer = null;
        
        try {
        	seqPlayer = new ImageSequencePlayer(images, duration, true);
        }
        catch(Exception e) {
        	Log.info("GenericShader::loadImageSequence() -> Failed, error creating ImageSequencePlayer, reason '" + e.getMessage() + "'");
        	return null;
        }
        
        Texture tex = new JoglTexture(renderer,images[0]);
        
		tex.setIndex(renderer.allocateTextureSlot());
		((JoglTexture)tex).attach(renderer);
		((JoglTexture)tex).uploadTo(renderer);
		tex.setRenderState(seqPlayer);
		tex.setName(texName);
        
		return new ImageSequence(tex,seqPlayer);
	}
	
	/**
	 * Allocates a slot, binds it as a cube map with repeat wrapping and nearest filtering, and
	 * uploads six JPEG faces named prefix + suffix + ".jpg". No failure is caught here; it reaches
	 * prepareGL's per-key catch.
	 */
	public CubeTexture loadCubeMap(JoglRenderer renderer, String filePrefix, String texName) {
	    CubeTexture cubetex = new CubeTexture(texName, renderer.allocateTextureSlot());
	    
	    //load the images
        String texDir = "";
        
        if (MediaLoader.getWorkingDirectory() != null)
	    {
	        texDir = (MediaLoader.getWorkingDirectory()) + "/";
	    }
	    
	    GL gl = renderer.getGL();

        gl.glBindTexture(gl.GL_TEXTURE_CUBE_MAP, cubetex._textureID);
        gl.glTexParameterf(gl.GL_TEXTURE_CUBE_MAP, gl.GL_TEXTURE_WRAP_S, gl.GL_REPEAT);
        gl.glTexParameterf(gl.GL_TEXTURE_CUBE_MAP, gl.GL_TEXTURE_WRAP_T, gl.GL_REPEAT);
        gl.glTexParameterf(gl.GL_TEXTURE_CUBE_MAP, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
        gl.glTexParameterf(gl.GL_TEXTURE_CUBE_MAP, gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
        
        for(int i=0;i<6;i++) {
	        ImageIcon icon = new ImageIcon(texDir + filePrefix + cubeFaceSuffixes[i] + ".jpg");
        	Image img = icon.getImage();
        	// TYPE_INT_RGB guarantees a DataBufferInt, so the cast below holds. GL_BGRA with
        	// UNSIGNED_INT_8_8_8_8_REV reads each packed int as its red, green and blue bytes, and
        	// GL_RGB drops the unused top byte.
        	BufferedImage bufferedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
    	    Graphics faceGraphics = bufferedImage.getGraphics();
    	    faceGraphics.drawImage(img, 0, 0, null);
    	    faceGraphics.dispose();
    	    DataBuffer buf = bufferedImage.getRaster().getDataBuffer();
    	    int[] data = ((DataBufferInt) buf).getData();
	        gl.glTexImage2D(gl.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, gl.GL_RGB, img.getWidth(null), img.getHeight(null), 0, gl.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, data);
        }
	    
	    return cubetex;
	}
	
	/**
	 * Uploads a blank ARGB image of the given size, then ties the texture to the named camera in
	 * the scene.
	 */
	public Texture createDynamicImage(JoglRenderer renderer, int width, int height, String texName, String camName, Scene scene) {
		Texture tex;
		
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		tex = new JoglTexture(renderer,img);
		
		tex.setIndex(renderer.allocateTextureSlot());
		((JoglTexture)tex).attach(renderer);
		((JoglTexture)tex).uploadTo(renderer);			
		
		tex.setCamera(camName, renderer, scene);
		
		tex.setName(texName);
		
		return tex;
	}
	
	public void prepareGL(GL gl, JoglRenderer renderer) throws Exception
	{
		// Restarting the clock here makes the timer uniform count from the latest load.
		startTime = System.currentTimeMillis();
		
		Enumeration keys = properties.getProperties().keys();
		String key = null;
		while(keys.hasMoreElements())
		{
			try {
				key = (String)keys.nextElement();
				
				if(key.toUpperCase().startsWith("UNIFORM_"))
				{
					// For "uniform_vec3_lightColor" the type is "VEC3" and the name is
					// "lightColor". The name keeps the key's case, and a key with no second
					// underscore throws here and is logged by the catch below.
					String type = key.substring("UNIFORM_".length(), key.indexOf("_","UNIFORM_".length())).toUpperCase();
					String name = key.substring(key.indexOf("_","UNIFORM_".length())+1);
					
					if(type.equals("FLOAT"))
					{
						// An unparseable value falls back to the 0.0 default passed to getFloat.
						floatUniforms.put(name,new Float(properties.getFloat(key,(float)0.0)));
					}
					else
					if(type.equals("VEC2"))
					{
						Vector2 vec = null;
						
						try {
							// A null result, or (0,0) from text not starting with "0", counts as a
							// failed parse. The raw text is then treated as a node name, e.g.
							// "sun" becomes a dynamic uniform that tracks that node's screen
							// position.
							vec = properties.getFontSpec(key,(Vector2)null);
							
							if(vec.x == 0.0f && vec.y == 0.0f &&
							   !properties.getString(key,"").startsWith("0"))
							{
								throw new Exception("Invalid vector");
							}
						}
						catch(Exception e) {
							vec = null;
							Log.info("Warning, vector2 could not be parsed, assuming dynamic value");
						}
						
						if(vec == null)
						{
							// perhaps we have a dynamic value instead
							String dynValue = properties.getString(key,null);
							if(dynValue != null)
								vec2DynamicUniforms.put(name,dynValue);
						}
						else {
							vec2Uniforms.put(name,vec);
						}
					}
					else
					if(type.equals("VEC3"))
					{
						// vec3 values are parsed as Vector4; onBind sends only x, y and z.
						Vector4 vec = null;
						
						try {
							vec = properties.getColorValue(key,(Vector4)null);
							
							if(vec.x == 0.0f && vec.y == 0.0f && vec.z == 0.0f &&
							   !properties.getString(key,"").startsWith("0"))
							{
								throw new Exception("Invalid vector");
							}
						}
						catch(Exception e) {
							vec = null;
							Log.info("Warning, vector4 could not be parsed, assuming dynamic value");
						}
						
						if(vec == null)
						{
							// perhaps we have a dynamic value instead
							String dynValue = properties.getString(key,null);
							if(dynValue != null)
								vec3DynamicUniforms.put(name,dynValue);
						}
						else {
							vec3Uniforms.put(name,vec);
						}
					}
					else
					if(type.equals("VEC4"))
					{
						Vector4 vec = null;
						
						try {
							vec = properties.getColorValue(key,(Vector4)null);
							
							// Same rule as vec2: all-zero text must start with "0" to count as a
							// literal value.
							if(vec.x == 0.0f && vec.y == 0.0f && vec.z == 0.0f && vec.w == 0.0f &&
							   !properties.getString(key,"").startsWith("0"))
							{
								throw new Exception("Invalid vector");
							}
						}
						catch(Exception e) {
							vec = null;
							Log.info("Warning, vector4 could not be parsed, assuming dynamic value");
						}
						
						if(vec == null)
						{
							// perhaps we have a dynamic value instead
							String dynValue = properties.getString(key,null);
							if(dynValue != null)
								vec4DynamicUniforms.put(name,dynValue);
						}
						else {
							vec4Uniforms.put(name,vec);
						}
					}
					else
					if(type.equals("IMAGE"))
					{
						// either set a static image or a dynamic image (created by a camera)
						String value = properties.getString(key,null);
						
						if(value != null)
						{
							// Format DYNAMIC_<w>_<h>:<camera>, e.g. "DYNAMIC_256_128:mirrorCam"
							// gives width 256, height 128 and camera "mirrorCam". The texture is
							// queued with the renderer and kept in dynamicImages.
							if(value.toUpperCase().startsWith("DYNAMIC_"))
							{
								// dynamic image
								String width = value.substring("DYNAMIC_".length(),value.indexOf("_","DYNAMIC_".length()));
								String height = value.substring(value.indexOf("_","DYNAMIC_".length())+1,value.indexOf(":"));
								String camName = value.substring(value.indexOf(":")+1);
								Texture tex;
								
								Scene scene = renderer.getShaderManager().getContext();
								Log.info("Scene = " + scene.name);
								
								tex = createDynamicImage(renderer, Integer.parseInt(width), Integer.parseInt(height), name, camName, scene);							
								renderer.queueTexture(tex);
								
								dynamicImages.add(tex);
								
								Log.info("GenericShader::onLoad(GL, JoglRenderer) -> Dynamic image (" + width + ", " + height + " : " + camName + ")");
							}							
							else {
								// static image
								Texture staticTex = loadTexture(renderer,value,name);
								if(staticTex != null)
									images.add(staticTex);
							} 
						}
					}
					else
					if(type.equals("IMAGESEQUENCE"))
					{
						String value = properties.getString(key,null);
						
						if(value != null)
						{
							// Five comma-separated fields: format, count, zero padding, extension
							// and duration. For example, "img/f,24,3,png,1000" loads f000.png to
							// f023.png. Fewer fields throw and are logged below.
							String[] parts = value.split(",");
							String format = parts[0];
							int count = Integer.parseInt(parts[1]);
							int machineZeroes = Integer.parseInt(parts[2]);
							String ext = parts[3];
							int duration = Integer.parseInt(parts[4]);
														
							ImageSequence seq = loadImageSequence(renderer,format,count,machineZeroes,ext,duration,name);
							if(seq != null)
								imageSequences.add(seq);
						}
					}
					else
					if(type.equals("CUBEMAP"))
					{
						// The value is a file prefix, and each face is read from prefix + face
						// suffix + ".jpg".
						String cubeDir = properties.getString(key,null);
						
						if(cubeDir != null)
						{
						    CubeTexture cubemap = loadCubeMap(renderer,cubeDir,name);
						    cubeTextures.add(cubemap);
						}
					}
				}
			}
			catch(Exception e) {
				if(key != null)
					Log.error("GenericShader::onLoad(GL, JoglRenderer) -> Failed to identify shader parameter. Reason: " + e.getMessage() + " Key: " + key + " Value: " + properties.getString(key,"null"));
				else
					Log.error("GenericShader::onLoad(GL, JoglRenderer) -> Failed to process one of the shader parameters. Reason: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Releases every texture made in prepareGL, then drops all uniform and texture tables. The
	 * constant values are dropped too, so prepareGL must run again before binds send them.
	 */
	public void updateGL(GL gl, JoglRenderer renderer)
	{
		// release the loaded textures
		Enumeration en = images.elements();
		
		while(en.hasMoreElements())
		{
			renderer.releaseTexture((Texture)en.nextElement());
		}

		en = dynamicImages.elements();
		
		while(en.hasMoreElements())
		{
			renderer.releaseTexture((Texture)en.nextElement());
		}
		
		en = imageSequences.elements();
		
		while(en.hasMoreElements())
		{
			renderer.releaseTexture(((ImageSequence)en.nextElement())._texture);
		}
		
		en = cubeTextures.elements();
		
		while(en.hasMoreElements())
		{
			// Cube maps have no Texture object, so the GL texture is deleted directly and its slot
			// number is returned to the renderer.
			int cubeTextureId = ((CubeTexture)en.nextElement())._textureID;
			gl.glDeleteTextures(1, new int[] {cubeTextureId});
			renderer.releaseTextureSlot(cubeTextureId);
		}
		
		// reset the uniform and texture tables
		initMaps();
	}
	/**
	 * Feeds "tangentNormal" from the tangent buffer when present, otherwise from the second vertex
	 * buffer.
	 */
	public void onRender(GL gl, JoglVertexArray vertices) {
		if (!enabled) return;//allow disabling
		
		if(vertices.getTangentBuffer() != null)
        {
            setAttribute(gl,"tangentNormal",((JoglFloatData)vertices.getTangentBuffer()).getFloatBuffer());
        }
		else
        if(vertices.getVertexBuffer2() != null)
            setAttribute(gl,"tangentNormal",vertices.getVertexBuffer2()); 
	}
	
	public void onRelease(GL gl, JoglVertexArray vertices) {		
		if (!enabled) return;//allow disabling
		
		// Mirrors onRender's choice. In the second-buffer case it also requires the attribute to
		// exist before disabling it.
		if(vertices.getTangentBuffer() != null || (vertices.getVertexBuffer2() != null && getAttribute("tangentNormal") != null))
			getAttribute("tangentNormal").disableAttrib(gl);
	}
	
	// returns the position of a node (node matched by name)
	public Vector4 getNodePosition(SceneNode node, String name)
	{
		// A missing node yields (0,0,0,0) and a log line, so its uniform reads as the origin.
		Vector4 pos = new Vector4(0.0f,0.0f,0.0f,0.0f);
		
		// find the node called 'name'
		
		SceneNode objNode = node.find(name);
		
		if(objNode != null)
		{				
			// the world space position of the object, as the last transform pass left it
			pos.copyFrom(objNode.getShape().getTransform().getPosition());
		}
		else
			Log.info("GenericShader::getPosition(Node, String) -> Cannot find node '" + name + "'");
		
		return pos;
	}
	
	/**
	 * Compares by identity, so repeated binds add each texture to a material only once.
	 */
	private void addTextureIfAbsent(Material mat, Texture tex)
	{
		if(mat == null) return; // bound without a material, as post-processing does
		for(int i=0;i<mat.getMaterialCount();i++)
		{
			if(mat.getMaterial(i) == tex)
			{
				// it's already added
				return;
			}								
		}
		
		// not already added, now add it
		mat.addMaterial(tex);
	}
	
	/**
	 * Uploads everything the program reads, in order: light and material terms, camera, samplers,
	 * timer, constant and node-driven uniforms, then textures on consecutive units from
	 * GLCaps.getEnabledUnitCount().
	 */
	public void onBind(GL gl, JoglRenderer renderer, Material mat) throws Exception
	{
		if (!enabled) return;//allow disabling
		
		int error = gl.glGetError();
        if( error != 0 ) Log.warning("GenericShader::prepare() -> (before shader prepare) GL error = " + error);
		
		float[] lPos = new float[4];   // Store light data
        gl.glGetLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, lPos);     // Retrieve the ambient value of GL_LIGHT0
        setUniformVec3(gl,"ambient",new Vector3(lPos[0], lPos[1], lPos[2]));
		
        if(mat != null)
        {		
            setUniformFloat(gl,"materialLuminosity",mat.getLuminosity());
            
            // Diffuse and specular are the light colour times the material colour per component,
            // e.g. diffuse (1,0.5,0.5) with material (0.8,0.8,0.8) gives (0.8,0.4,0.4). Only x, y
            // and z reach the shader.
            for(int i=0;i<lightIndices.length;i++)
    		{
    			gl.glGetLightfv(GL.GL_LIGHT0+lightIndices[i], GL.GL_POSITION, lPos);    // Retrieve the value of GL_LIGHTi's POSITION
    			lightPositions[i].set(lPos[0], lPos[1], lPos[2]);
    			
    			gl.glGetLightfv(GL.GL_LIGHT0+lightIndices[i], GL.GL_DIFFUSE, lPos);     // Retrieve the diff value of GL_LIGHTi
    			lPos[0] *= mat.getDiffuse().x;
    			lPos[1] *= mat.getDiffuse().y;
    			lPos[2] *= mat.getDiffuse().z;
    			lPos[3] *= mat.getDiffuse().w;
    			diffuseProducts[i].set(lPos[0], lPos[1], lPos[2]);
    			
    			gl.glGetLightfv(GL.GL_LIGHT0+lightIndices[i], GL.GL_SPECULAR, lPos);     // Retrieve the spec value of GL_LIGHTi
    			lPos[0] *= mat.getSpecular().x;
    			lPos[1] *= mat.getSpecular().y;
    			lPos[2] *= mat.getSpecular().z;
    			lPos[3] *= mat.getSpecular().w;
    			specularProducts[i].set(lPos[0], lPos[1], lPos[2]);
    		}
        	
    		setUniformVec3Array(gl,"lightPos",lightPositions);
    		
    		setUniformVec3Array(gl,"diffProd",diffuseProducts);
    		setUniformVec3Array(gl,"specProd",specularProducts);
    		
    		// Scales the material value, e.g. 0.4 becomes 40.
    		setUniformFloat(gl,"materialShininess",mat.getShininess() * 100.0f);
        }
        
		if(renderer != null && renderer.getCamera() != null)
		{
			Vector4 eyePos = renderer.getCamera().position;
	        setUniformVec3(gl, "eyePos", new Vector3(eyePos.x, eyePos.y, eyePos.z));
		}
		
		// Points the four-entry texture_2d sampler array at units 0 to 3.
		int[] texArray2 = new int[4];
		for(int i=0;i<texArray2.length;i++)
			texArray2[i] = i;
		setUniformIntArray(gl, "texture_2d", texArray2);
		
		// Milliseconds since prepareGL, sent as a float.
		setUniformFloat(gl,"timer", System.currentTimeMillis() - startTime);
		
		Enumeration kIter = vec2Uniforms.keys();
		String key = null;
		while(kIter.hasMoreElements())
		{
			key = (String)kIter.nextElement();
			setUniformVec2(gl,key,(Vector2)vec2Uniforms.get(key));
		}
		
		kIter = vec3Uniforms.keys();
		while(kIter.hasMoreElements())
		{
			key = (String)kIter.nextElement();
			Vector4 vec = (Vector4)vec3Uniforms.get(key);
			setUniformFloat3(gl,key,vec.x,vec.y,vec.z);
		}		
		
		kIter = vec4Uniforms.keys();
		while(kIter.hasMoreElements())
		{
			key = (String)kIter.nextElement();
			setUniformVec4(gl,key,(Vector4)vec4Uniforms.get(key));
		}
		
		kIter = floatUniforms.keys();
		while(kIter.hasMoreElements())
		{
			key = (String)kIter.nextElement();
			setUniformFloat(gl,key,((Float)floatUniforms.get(key)).floatValue());
		}
		
		Scene scene = renderer.getShaderManager().getContext();
		
		if(scene != null)
		{
			setUniformInt(gl,"frame",scene.frameIndex);
		
			kIter = vec2DynamicUniforms.keys();
			while(kIter.hasMoreElements())
			{
				key = (String)kIter.nextElement();
				String nodeName = (String)vec2DynamicUniforms.get(key);
				
				// vec2 node uniforms get the node's position projected by the renderer, keeping x
				// and y. The vec3 and vec4 node uniforms below send the unprojected world
				// position.
				Vector4 pos = renderer.projectPoint(getNodePosition(scene.graphRoot,nodeName));
				setUniformFloat2(gl,key,pos.x,pos.y);
			}
			
			kIter = vec3DynamicUniforms.keys();
			while(kIter.hasMoreElements())
			{
				key = (String)kIter.nextElement();
				String nodeName = (String)vec3DynamicUniforms.get(key);
				
				Vector4 pos = getNodePosition(scene.graphRoot,nodeName);
				setUniformFloat3(gl,key,pos.x,pos.y,pos.z);
			}
			
			kIter = vec4DynamicUniforms.keys();
			while(kIter.hasMoreElements())
			{
				key = (String)kIter.nextElement();
				String nodeName = (String)vec4DynamicUniforms.get(key);
				
				Vector4 pos = getNodePosition(scene.graphRoot,nodeName);
				setUniformVec4(gl,key,pos);
			}
		}
		else {
			// not rendering a scene, can't be knowing about frame number
			setUniformInt(gl,"frame",0);
		}
		
		// Property textures start after the units already enabled. Each of the four groups below
		// continues from the unit the previous group reached.
		int unit = GLCaps.getEnabledUnitCount();
		
		Enumeration en = images.elements();
		
		Texture tex;
		
		while(en.hasMoreElements())
		{				
			tex = (Texture)en.nextElement();
			
			addTextureIfAbsent(mat, tex);			
			
			// Binds and enables the texture, then gives its uniform the unit number. For example,
			// with two enabled units and two images, they take units 2 and 3, and sequences start
			// at 4.
			GLCaps.bindTexture(tex.getIndex(), unit, gl);
			GLCaps.enableTextureUnit(unit, gl);
			
			setUniformInt(gl,tex.getName(),unit++);
		}
		
		en = imageSequences.elements();
		
		while(en.hasMoreElements())
		{				
			ImageSequence seq = (ImageSequence)en.nextElement();
			
			// Keeps advancing the player until it reports done, then leaves it on its last state.
			if(!seq._player.isDone())
				seq._player.play();
			
			tex = seq._texture;
			
			addTextureIfAbsent(mat, tex);			
			
			GLCaps.bindTexture(tex.getIndex(), unit, gl);
			GLCaps.enableTextureUnit(unit, gl);
			
			setUniformInt(gl,tex.getName(),unit++);
		}
		
		en = cubeTextures.elements();
		while(en.hasMoreElements()) {
			CubeTexture cubetex = (CubeTexture)en.nextElement();
			
			// Cube maps are not added to the material; they are only bound and named.
			GLCaps.bindTexture(cubetex._textureID, unit, gl);
			GLCaps.enableTextureUnit(unit, gl);
			
			setUniformInt(gl,cubetex._textureName,unit++);
		}
			
		en = dynamicImages.elements();
		
		while(en.hasMoreElements())
		{				
			tex = (Texture)en.nextElement();
			
			addTextureIfAbsent(mat, tex);			
			
			int texID = ((JoglTexture)tex).getTextureId();
			
			// A dynamic texture without a GL id yet is skipped and uses no unit.
			if(texID > 0)
			{
				GLCaps.enableTextureUnit(unit, gl);
				GLCaps.activateTextureUnit(unit, gl);
				GLCaps.bindTexture(texID, unit, gl);
				
				setUniformInt(gl,tex.getName(),unit++);
                
                Log.info("Bound dynamic texture " + tex.getName() + " with id " + texID + " to unit " + (unit-1));
			}
		}
		
		// Logs any GL error raised while setting up the binding; it is not rethrown.
		error = gl.glGetError();
        if( error != 0 ) Log.warning("GenericShader::prepare() -> (after shader prepare) GL error = " + error);
	}
}
