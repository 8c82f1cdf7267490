/*
 * Binds a GLSL post-processing program. Its only per-bind input is a sampler set to texture unit
 * 0, wrapped in GL error checks before and after. prepareGL and updateGL do nothing.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class PostProcess extends GLSLShader {
	
	/**
	 * Per-channel exposure factors, each defaulting to 1.0; being public and static, they are
	 * shared by every instance.
	 */
	public static float EXPOSURE_R = 1.0f;
	public static float EXPOSURE_G = 1.0f;
	public static float EXPOSURE_B = 1.0f;

    @Override
    public void prepareGL(GL gl, JoglRenderer renderer) throws Exception {
        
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
        if(error != GL.GL_NO_ERROR) { Log.warning("Prep start Error = " + error);}

        // The image to process must already be bound to texture unit 0.
        getUniform("rl_texture_id").setInt(gl, 0);
        
        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("Prep end Error = " + error); }

    }

}
