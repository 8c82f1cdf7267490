/*
 * Drives a GLSL normal-mapping program. prepareGL reads the param_tangent_space flag. When that
 * flag is on, onRender feeds a tangentNormal vertex attribute and onRelease disables it again
 * under the same test. onBind reads the position, diffuse and specular of GL_LIGHT1 to GL_LIGHT3,
 * multiplies the colours by the material's colours, and uploads them with the camera position and
 * scaled shininess. It also sets two sampler units: 0 for the base texture and 1 for the normal
 * map.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.renderer.jogl.JoglFloatData;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.JoglVertexArray;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class NormalMap extends GLSLShader {
    
    // Offsets from GL_LIGHT0
    private int[] lightIds = new int[] {
            1, 2, 3 };
    
    // Temporary placeholders when interfacing with OpenGL
    private Vector3[] lightPositions = new Vector3[lightIds.length];
    private Vector3[] diffuseProducts = new Vector3[lightIds.length];
    private Vector3[] specularProducts = new Vector3[lightIds.length];
    
    // Using tangent space?
    private boolean tangentSpaceEnabled;
    
    public NormalMap() {
       initBuffers();
    }

    /**
     * Gives each slot its own Vector3 so onBind can overwrite values in place; the set calls in
     * onBind rely on these slots being non-null.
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
        // Defaults to false when the property is absent, and then onRender and onRelease skip all
        // attribute handling.
        this.tangentSpaceEnabled = properties.getBoolean("param_tangent_space", false);
    }
    
    @Override
    public void updateGL(GL gl, JoglRenderer renderer) {
        
    }

    @Override
    public void onRender(GL gl, JoglVertexArray vertexArray) {
        if(!enabled) return;
        // The tangent buffer wins. The normal buffer is used only when tangents are missing and a
        // second vertex buffer exists; with neither, nothing is enabled.
        if(tangentSpaceEnabled) {
        	if(vertexArray.getTangentBuffer() != null) {
        	    getAttribute("tangentNormal").enableAttrib(gl, ((JoglFloatData) vertexArray.getTangentBuffer()).getFloatBuffer());
        	}else if(vertexArray.getVertexBuffer2() != null) {
        	    getAttribute("tangentNormal").enableAttrib(gl, ((JoglFloatData) vertexArray.getNormalBuffer()).getFloatBuffer());
        	}
        }
    }
    
    @Override
    public void onRelease(GL gl, JoglVertexArray vertexArray) {
       if(!enabled) return;
       // Uses the same condition as onRender, so the attribute is disabled only when it could have
       // been enabled.
       if(tangentSpaceEnabled && 
    		   (vertexArray.getTangentBuffer() != null ||
    		   		vertexArray.getVertexBuffer2() != null)) {
           getAttribute("tangentNormal").disableAttrib(gl);
       }
    }
    
    @Override
    public void onBind(GL gl, JoglRenderer renderer, Material material)
            throws Exception {
        if(!enabled) return;

        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("NormalMap::prepare() -> Prep start Error = " + error);}

        // One scratch array is reused for every light query, and each call overwrites all four
        // values.
        float[] lightParameters = new float[4];
        
        for (int i = 0; i < lightIds.length; i++) {
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_POSITION, lightParameters);
            lightPositions[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);

            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_DIFFUSE, lightParameters);
            // Per-channel product, e.g. light diffuse (0.9, 0.9, 0.9) with material (1, 0.2, 0.2)
            // gives (0.9, 0.18, 0.18); only x, y and z are kept.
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
        
        // Each array carries one Vector3 per light, in lightIds order, so index 0 is GL_LIGHT1.
        getUniform("lightPos").setVec3Array(gl, lightPositions);
        getUniform("diffProd").setVec3Array(gl, diffuseProducts);
        getUniform("specProd").setVec3Array(gl, specularProducts);

        Vector4 eyePosition = renderer.getCamera().position;
        // Only x, y and z of the camera's four-component position are sent.
        getUniform("eyepos").setFloat3(gl, eyePosition.x, eyePosition.y, eyePosition.z);

        // A material shininess of 0.5 becomes 50.
        getUniform("shininess").setFloat(gl, material.getShininess() * 100f);

        // The base texture is sampled from unit 0 and the normal map from unit 1, so the caller
        // must bind the matching textures to those units.
        getUniform("rl_texture_id").setInt(gl, 0);
        getUniform("rl_normalmap_id").setInt(gl, 1);
        

        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("NormalMap::prepare() -> Prep end Error = " + error); }

    }

}
