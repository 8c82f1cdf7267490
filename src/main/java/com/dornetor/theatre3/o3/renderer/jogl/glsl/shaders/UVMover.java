/*
 * Scrolls a texture over time through a GLSL program. prepareGL reads per-axis speeds plus
 * movement and pause durations from properties, then starts a timer. On each bind,
 * getElapsedOffset turns the timer position into time spent moving, with pauses left out, and that
 * time multiplied by the speeds becomes the uv_position uniform. onBind also uploads the positions
 * and material-weighted diffuse colours of GL_LIGHT1 to GL_LIGHT3, and points the sampler at unit
 * 0.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.timing.PlaybackTimer;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class UVMover extends GLSLShader {
    
    // Offsets from GL_LIGHT0
    private int[] lightIds = new int[] {
            1, 2, 3 };
    private Vector3[] lightPositions = new Vector3[lightIds.length];
    private Vector3[] diffuseProducts = new Vector3[lightIds.length];
    private Vector3[] specularProducts = new Vector3[lightIds.length];
    /**
     * Texture-coordinate distance moved per second of motion on each axis; the defaults are 1 on x
     * and 0 on y.
     */
    private Vector2 movementSpeed = new Vector2();
    private Vector2 offset = new Vector2();
    /**
     * Seconds of motion followed by seconds of standstill form one repeating cycle; the defaults
     * are 3 and 0.
     */
    private float movementTime = 0;
    private float pauseTime = 0;
    /**
     * Created in prepareGL, so onBind needs prepareGL to have run first.
     */
    private PlaybackTimer timer;
    
    public UVMover() {
       initBuffers();
    }
    /**
     * Gives each slot its own Vector3 so onBind can overwrite values in place.
     */
    private void initBuffers() {
        lightPositions = new Vector3[lightIds.length];
        diffuseProducts = new Vector3[lightIds.length];
        specularProducts = new Vector3[lightIds.length];
        for (int i = 0; i < lightIds.length; i++) {
            lightPositions[i] = new Vector3();
            diffuseProducts[i] = new Vector3();
            specularProducts[i] = new Vector3();
        }
    }
    @Override
    public void prepareGL(GL gl, JoglRenderer renderer) throws Exception {
        this.movementSpeed.x = properties.getFloat("param_x_movement", 1.0f);
        this.movementSpeed.y = properties.getFloat("param_y_movement", 0.0f);
        this.movementTime = properties.getFloat("param_movement_time", 3.0f);
        this.pauseTime = properties.getFloat("param_pause_time", 0.0f);
        this.timer = new PlaybackTimer(1000d);
        this.timer.restart();
    }
    
    private float getElapsedOffset() {
        // Calculate offset based on the current time, excluding pauses
        float elapsedTime;

        // The timer position is divided by 1000 to give seconds.
        elapsedTime = timer.getPosition() / 1000f;
        
        // Number of complete move-plus-pause cycles that have already passed.
        float timeSegment = (float) Math.floor(elapsedTime / (movementTime + pauseTime));
        // Time into the current cycle. Anything beyond movementTime falls in the pause, so the
        // next line clamps it.
        float timeSegmentFloat = elapsedTime % (movementTime + pauseTime);
        if(timeSegmentFloat > movementTime) timeSegmentFloat = movementTime;
        
        // Example with movementTime 3 and pauseTime 1: at 9.5 s elapsed there are 2 full cycles
        // and 1.5 s into the third, giving 2*3+1.5 = 7.5 s of motion. At 7.5 s elapsed the
        // remainder 3.5 clamps to 3, giving 3+3 = 6.
        return (timeSegment * movementTime) + timeSegmentFloat;
    }
    
    @Override
    public void updateGL(GL gl, JoglRenderer renderer) {
        
    }
    @Override
    public void onBind(GL gl, JoglRenderer renderer, Material material)
            throws Exception {
        if(!enabled) return;

        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("LightShader::prepare() -> Prep start Error = " + error);}

        float[] lightParameters = new float[4];
        
        // Light i is GL_LIGHT0 + lightIds[i], and its colours are multiplied channel by channel
        // with the material's colours.
        for (int i = 0; i < lightIds.length; i++) {
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_POSITION, lightParameters);
            lightPositions[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);

            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_DIFFUSE, lightParameters);
            lightParameters[0] *= material.getDiffuse().x;
            lightParameters[1] *= material.getDiffuse().y;
            lightParameters[2] *= material.getDiffuse().z;
            lightParameters[3] *= material.getDiffuse().w;
            diffuseProducts[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);
            
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_SPECULAR, lightParameters);
            lightParameters[0] *= material.getSpecular().x;
            lightParameters[1] *= material.getSpecular().y;
            lightParameters[2] *= material.getSpecular().z;
            lightParameters[3] *= material.getSpecular().w;
            specularProducts[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);
        }
        // Each array carries one Vector3 per light, in lightIds order.
        getUniform("lightPos").setVec3Array(gl, lightPositions);
        getUniform("diffProd").setVec3Array(gl, diffuseProducts);
        
        // calculate uv offsets
        offset.x = movementSpeed.x * getElapsedOffset();
        // Both axes scale the same motion time, so the two components advance and pause together.
        offset.y = movementSpeed.y * getElapsedOffset();
        // With speeds (1, 0) and 7.5 s of motion the uploaded offset is (7.5, 0).
        getUniform("uv_position").setFloat2(gl, offset.x, offset.y);
        // The scrolled texture is sampled from unit 0.
        getUniform("rl_texture_id").setInt(gl, 0);
        
        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("LightShader::prepare() -> Prep end Error = " + error); }

    }

}
