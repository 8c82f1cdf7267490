/*
 * Feeds a GLSL lighting program at bind time. onBind takes the ambient term from GL_LIGHT0 and,
 * for GL_LIGHT1 to GL_LIGHT3, the position plus diffuse and specular colours multiplied by the
 * material's colours. It uploads these together with the camera position, scaled shininess and
 * texture unit 0. prepareGL and updateGL do nothing, and the constructor fills the three reused
 * light arrays once.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class LightShader extends GLSLShader {
    
    // Offsets from GL_LIGHT0
    private int[] lightIds = new int[] {
            1, 2, 3 };
    
    // Temporary placeholders when interfacing with OpenGL
    private Vector3[] lightPositions = new Vector3[lightIds.length];
    private Vector3[] diffuseProducts = new Vector3[lightIds.length];
    private Vector3[] specularProducts = new Vector3[lightIds.length];

    public LightShader() {
       initBuffers();
    }

    /**
     * Gives each slot its own Vector3 so onBind can overwrite values in place; the set calls in
     * onBind would hit null without this.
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
        
    }
    
    @Override
    public void updateGL(GL gl, JoglRenderer renderer) {
        
    }
    
    @Override
    public void onBind(GL gl, JoglRenderer renderer, Material material)
            throws Exception {
        // A disabled shader uploads nothing, so the program keeps whatever uniform values it held
        // before.
        if(!enabled) return;

        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("LightShader::prepare() -> Prep start Error = " + error);}

        float[] lightParameters = new float[4];
        // Only the ambient term comes from GL_LIGHT0; the loop below starts at offset 1, which is
        // GL_LIGHT1.
        gl.glGetLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, lightParameters);

        setUniformVec3(gl, "ambient", new Vector3(lightParameters[0], lightParameters[1], lightParameters[2]));
        setUniformFloat(gl, "luminosity", material.getLuminosity());
        
        for (int i = 0; i < lightIds.length; i++) {
            // GL_POSITION returns the light position as GL stores it, in eye coordinates; the
            // fourth component is dropped.
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_POSITION, lightParameters);
            lightPositions[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);

            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_DIFFUSE, lightParameters);
            // Per-channel product, e.g. a specular of (1, 1, 1) with material (0.5, 0.5, 0.5)
            // yields (0.5, 0.5, 0.5).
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
        setUniformVec3Array(gl, "lightPos", lightPositions);
        setUniformVec3Array(gl, "diffProd", diffuseProducts);
        setUniformVec3Array(gl, "specProd", specularProducts);

        // The camera position is read fresh on every bind, and its w component is not sent.
        setUniformVec3(gl, "eyepos", new Vector3(
                renderer.getCamera().position.x,
                renderer.getCamera().position.y,
                renderer.getCamera().position.z
        ));
        // A material shininess of 0.2 reaches the shader as 20.
        setUniformFloat(gl, "shininess", material.getShininess() * 100f);

        // The sampler rl_texture_id reads texture unit 0.
        setUniformInt(gl, "rl_texture_id", 0);

        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("LightShader::prepare() -> Prep end Error = " + error); }

    }

}
