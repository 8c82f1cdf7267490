/*
 * Keeps one lazily created shader manager for the GLSL path and gives it a way to switch all
 * shaders off. The tracked current shader is cleared, and GL is told to use program 0, which is
 * the fixed-function pipeline.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl;

import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.o3.renderer.shader.Shader;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderTarget;
import com.dornetor.theatre3.log.Log;

public class GLSLManager extends ShaderManager
{

    private static GLSLManager instance = null;

    private GLSLManager()
    {
    }

    public static GLSLManager getInstance()
    {
        if (instance == null)
        {
            instance = new GLSLManager();
        }
        return instance;
    }

    public void initialize(Renderer renderer)
    {
    }

    public void deactivateAll(Renderer renderer)
    {
        // Any Throwable is caught, so a driver without the shader entry points only logs a debug
        // line and the error does not reach the caller.
        try
        {
            setCurrentShader(null);
            ((JoglRenderTarget)renderer.getWindow()).getGL().glUseProgramObjectARB(0);
        }
        catch (Throwable e)
        {
            Log.debug("GLSLManager::deactivateAll(Renderer) -> Shaders not supported, update drivers or buy a better card.");
        }
    }

}
