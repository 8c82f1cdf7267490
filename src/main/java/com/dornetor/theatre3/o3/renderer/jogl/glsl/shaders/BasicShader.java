/*
 * Supplies empty prepareGL, updateGL and onBind hooks, so a GLSLShader of this kind loads nothing,
 * releases nothing and sets no uniforms of its own.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders;

import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;

import net.java.games.jogl.GL;

public class BasicShader extends GLSLShader {

    public void prepareGL(GL gl, JoglRenderer renderer) throws Exception {}
    public void updateGL(GL gl, JoglRenderer renderer) {}
    public void onBind(GL gl, JoglRenderer renderer, Material material) throws Exception {}
    
}
