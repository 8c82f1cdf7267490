/*
 * Feeds an earth GLSL program each time it is bound. prepareGL reads the cloud speed, light speed,
 * shininess and start angle from properties. onBind then advances a rotating light direction and a
 * scrolling cloud offset by the elapsed time, and uploads them with the GL_LIGHT3 position, camera
 * position and texture unit ids. The light direction, cloud offset and flags are static, so all
 * instances share them and each bind of any instance advances them. prepareGL must run first so
 * the speeds and angle are set.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class EarthShader extends GLSLShader {

	public static int LIGHT_ID = 3;
	
	private Vector2 speed = new Vector2();
	
	private static Vector4 lightDir = new Vector4(1.0f,0.0f,0.0f,1.0f);
	private static float cloudCover = 1.0f;
	private static boolean rotateLight = true;
	private static boolean scrollClouds = true;
	
	private static Vector2 cloudOffset = new Vector2();
	private static Vector3 earthPos = new Vector3(0.0f, 0.0f, 0.0f);
	
	private float lightSpeed;
	private float lightStartAngle;
	private float lightAngle = 0;
	private long lastTime;
	private float shininess;
	
    public void prepareGL(GL gl, JoglRenderer renderer) throws Exception
    {
    	speed.x = properties.getFloat("param_speed_x", 0.0f);
    	speed.y = properties.getFloat("param_speed_y", 0.0f);
    	lightSpeed = properties.getFloat("param_lightspeed", 1.0f);
    	shininess = properties.getFloat("param_shininess", 40.0f);
    	lightStartAngle = properties.getFloat("param_lightstartangle", 0f);
        
    	// Converts degrees to radians, e.g. 90 gives π/2 ≈ 1.571; onBind grows the angle from
    	// there.
    	lightAngle = (lightStartAngle/180.0f) * (float)Math.PI;
    }
    
    public void updateGL(GL gl, JoglRenderer renderer)
    {
    	
    }
    
	public void onBind(GL gl, JoglRenderer renderer, Material material) throws Exception
	{
		int error = gl.glGetError();
        if( error != 0 ) Log.warning("Prep start Error = " + error);

        // update light angle        
        long diff = System.currentTimeMillis() - lastTime;
        lastTime = System.currentTimeMillis();
        // lastTime starts at 0, so the first bind sees a huge gap. Capping it at one second stops
        // the light and clouds from jumping on that call or after a stall.
        if(diff > 1000)
            diff = 1000;
        
        // The direction is sent before the rotation below, so the shader gets the value computed
        // on the previous bind.
        setUniformVec4(gl,"lightDir",new Vector4(lightDir.x, lightDir.y, lightDir.z, 1.0f));
        if(rotateLight)
        {
        	// At the 1000 ms cap with lightSpeed 1, the angle grows by 1000/1500 ≈ 0.667 rad.
        	lightAngle += ((float)diff/1500.0f)*lightSpeed;
            lightDir.x = (float)Math.cos(lightAngle);
            lightDir.z = (float)Math.sin(lightAngle);
        }
        
		// use OpenGL light to get the sun position
        float[] lPos = new float[4];
        gl.glGetLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lPos);
		setUniformVec3(gl,"lightPos",new Vector3(lPos[0], lPos[1], lPos[2]));
		
        // bind textures
        final int numTex = 3;
        for(int t=0;t < numTex;t++)
            setUniformInt(gl,"rl_texture" + (t+1) + "_id",t);
        
        // Offsets are speed per second times elapsed seconds, e.g. speed.x 0.2 over 500 ms gives
        // du 0.1. They accumulate without wrapping.
        float du = speed.x * ((float)diff / 1000.0f);
        float dv = speed.y * ((float)diff / 1000.0f);
        if(scrollClouds)
        {
        	cloudOffset.x += du;
        	cloudOffset.y += dv;
        }
        setUniformFloat2(gl, "offset", cloudOffset.x, cloudOffset.y);
        setUniformFloat(gl, "cloud_cover", EarthShader.cloudCover);
        
		Vector4 eyePos = renderer.getCamera().position;
        setUniformFloat3(gl, "eyepos", eyePos.x, eyePos.y, eyePos.z);
        setUniformFloat(gl, "shininess", shininess);
        
		setUniformVec3(gl,"earthPos", earthPos);
		
		error = gl.glGetError();
        if( error != 0 ) Log.warning("Prep end Error = " + error);
    }
	
}
