/*
 * Feeds a GLSL gradient program with lighting data and a running clock. prepareGL records a start
 * time. onBind reads the fixed-function ambient term from GL_LIGHT0, and position, diffuse and
 * specular values from GL_LIGHT1 to GL_LIGHT3. It multiplies those colours by the material's
 * colours and uploads them together with the camera position, scaled shininess, a texture unit and
 * the elapsed milliseconds. onRender and onRelease work as a pair: the first supplies a per-vertex
 * tangentNormal attribute and the second disables it again under the same test.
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

public class GradientShader extends GLSLShader {
    
    // Offsets from GL_LIGHT0
    private int[] lightIds = new int[] {
            1, 2, 3 };
    /**
     * Each array has one slot per entry of lightIds, and index i holds data for light GL_LIGHT0 +
     * lightIds[i].
     */
    private Vector3[] lightPositions = new Vector3[lightIds.length];
    private Vector3[] diffuseProducts = new Vector3[lightIds.length];
    private Vector3[] specularProducts = new Vector3[lightIds.length];
    /**
     * Wall-clock milliseconds set in prepareGL; the timer uniform is measured from this value.
     */
    private long startTime;
    public GradientShader() {
       initBuffers();
    }
    /**
     * Gives every slot its own Vector3 so onBind can overwrite values in place instead of
     * allocating on each bind; the set calls in onBind rely on these slots being non-null.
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
        
        // Restarting the clock here makes the timer uniform start again from zero after each
        // prepare.
        startTime = System.currentTimeMillis();
    }
    @Override
    public void updateGL(GL gl, JoglRenderer renderer) {
        
    }
    
    @Override
    public void onRender(GL gl, JoglVertexArray vertexArray) {
       if(!enabled) return;
       // The tangent buffer is preferred. The normal buffer stands in only when tangents are
       // missing and a second vertex buffer exists; with neither, no attribute is set.
       if(vertexArray.getTangentBuffer() != null) {
           setAttribute(gl, "tangentNormal", ((JoglFloatData) vertexArray.getTangentBuffer()).getFloatBuffer());
       }else if(vertexArray.getVertexBuffer2() != null) {
           setAttribute(gl, "tangentNormal", ((JoglFloatData) vertexArray.getNormalBuffer()).getFloatBuffer());
       }
    }
    
    @Override
    public void onRelease(GL gl, JoglVertexArray vertexArray) {
       if(!enabled) return;
       // Mirrors the choice in onRender, so the attribute is disabled only when onRender could
       // have set it; in the fallback case it also checks that the attribute exists.
       if(vertexArray.getTangentBuffer() != null ||
       		(vertexArray.getVertexBuffer2() != null &&
       				getAttribute("tangentNormal") != null)) {
           getAttribute("tangentNormal").disableAttrib(gl);
       }
    }
    
    @Override
    public void onBind(GL gl, JoglRenderer renderer, Material material)
            throws Exception {
        if(!enabled) return;
        
        // First clear any currently held errors
        int error = gl.glGetError();
        if(error != GL.GL_NO_ERROR) { Log.warning("GradientShader::prepare() -> (before shader prepare) GL error = " + error);}

        // One four-float scratch array is reused by every glGetLightfv query, and each query
        // overwrites it.
        float[] lightParameters = new float[4];
        gl.glGetLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, lightParameters);

        setUniformVec3(gl, "ambient", new Vector3(lightParameters[0], lightParameters[1], lightParameters[2]));
        setUniformFloat(gl, "luminosity", material.getLuminosity());
        
        for (int i = 0; i < lightIds.length; i++) {
            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_POSITION, lightParameters);
            lightPositions[i].set(lightParameters[0], lightParameters[1], lightParameters[2]);

            gl.glGetLightfv(GL.GL_LIGHT0 + lightIds[i], GL.GL_DIFFUSE, lightParameters);
            // Each channel is the light colour times the material colour, e.g. light diffuse (1,
            // 0.5, 0.2) with material (0.8, 0.8, 1) gives (0.8, 0.4, 0.2); only the first three
            // channels reach the uniform.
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
        // Uploaded after the loop so each array holds all three lights, in lightIds order.
        setUniformVec3Array(gl, "lightPos", lightPositions);
        setUniformVec3Array(gl, "diffProd", diffuseProducts);
        setUniformVec3Array(gl, "specProd", specularProducts);

        Vector4 eyePosition = renderer.getCamera().position;
        setUniformVec3(gl, "eyePos", new Vector3(eyePosition.x, eyePosition.y, eyePosition.z));
        // Material shininess is scaled by 100, so 0.3 becomes an exponent of 30.
        setUniformFloat(gl, "shininess", material.getShininess() * 100f);

        // The sampler reads texture unit 0.
        setUniformInt(gl, "gradient_texture_id", 0);
        // Elapsed milliseconds as a float, e.g. 2.5 s after prepareGL gives 2500; this depends on
        // prepareGL having set startTime first.
        setUniformFloat(gl, "timer", System.currentTimeMillis() - startTime);

        // Then check if anything threw an error
        error = gl.glGetError(); 
        if(error != GL.GL_NO_ERROR) { Log.warning("GradientShader::prepare() -> (after shader prepare) GL error = " + error); }
        
    }

}
