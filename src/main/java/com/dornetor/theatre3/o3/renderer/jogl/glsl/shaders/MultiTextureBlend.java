/*
 * Prepares a GLSL program that samples several textures under fixed-function light data. onBind
 * reads the ambient term of GL_LIGHT0, and the positions plus material-weighted diffuse and
 * specular colours of GL_LIGHT1 to GL_LIGHT3. It uploads ambient, luminosity, light positions and
 * diffuse products, and points an array of four samplers at texture units 0 to 3. prepareGL and
 * updateGL do nothing.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class MultiTextureBlend extends GLSLShader {
    
    // Offsets from GL_LIGHT0
    private int[] lightIds = new int[] {
            1, 2, 3 };
    private Vector3[] lightPositions = new Vector3[lightIds.length];
    private Vector3[] diffuseProducts = new Vector3[lightIds.length];
    private Vector3[] specularProducts = new Vector3[lightIds.length];
    public MultiTextureBlend() {
       initBuffers();
    }
    /**
     * Gives each slot its own Vector3 so onBind can overwrite values in place instead of
     * allocating on each bind.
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
    public void onBind(GL gl, JoglRenderer renderer,  Material material)
            throws Exception {
        if(!enabled) return;

        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("MultiTextureBlend::prepare() -> Prep start Error = " + error);}

        float[] lightParameters = new float[4];
        // Only the ambient term comes from GL_LIGHT0; the loop below reads GL_LIGHT1 onward.
        gl.glGetLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, lightParameters);

        setUniformVec3(gl, "ambient", new Vector3(lightParameters[0], lightParameters[1], lightParameters[2]));
        setUniformFloat(gl, "luminosity", material.getLuminosity());
        
        for (int i = 0; i < lightIds.length; i++) {
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_POSITION, lightParameters);
            lightPositions[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);

            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_DIFFUSE, lightParameters);
            // Per-channel product, e.g. light (0.6, 0.6, 0.6) times material (1, 0.5, 0) gives
            // (0.6, 0.3, 0).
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

        Vector4 eyePosition = renderer.getCamera().position;
        

        // Builds {0, 1, 2, 3}, so element i of rl_texture_id samples texture unit i; a longer
        // array would add further units in the same pattern.
        int[] textureLocations = new int[4];
        for(int i=0; i<textureLocations.length; i++) {
            textureLocations[i] = i;
        }
        // One call sets every element of the sampler array, so the matching textures must be bound
        // to units 0 to 3.
        setUniformIntArray(gl, "rl_texture_id", textureLocations);

        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("MultiTextureBlend::prepare() -> Prep end Error = " + error); }

    }

}
