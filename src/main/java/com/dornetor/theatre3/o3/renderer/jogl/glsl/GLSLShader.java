/*
 * Base for GLSL shaders on the JOGL renderer. Each generic Renderer call casts the renderer to a
 * JoglRenderer and its window to a JoglRenderTarget to get the GL object, then runs the matching
 * GL-level method. A build runs compileGL, which creates and compiles the vertex and then the
 * fragment object, and then linkGL, which creates the program once, links it, sets ready and fills
 * the uniform and attribute tables. The setUniform helpers and setAttribute read those tables by
 * name. activateGL binds the program as the manager's current shader, and resetGL deletes the GL
 * objects and returns the shader to its unbuilt state.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl;

import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.o3.renderer.shader.Shader;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderTarget;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.jogl.JoglVertexArray;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;

import java.nio.FloatBuffer;
import java.util.Hashtable;

import net.java.games.jogl.GL;

public abstract class GLSLShader extends Shader
{
    /**
     * These are shader object handles, where -1 means not yet created; resetGL returns them to -1
     * after deleting them.
     */
    protected int vertexShader = -1, fragmentShader = -1;
    /**
     * These tables hold the active uniforms and attributes of the linked program, keyed by name.
     * They are null until linkGL runs and again after resetGL, and getUniform and getAttribute
     * would throw a NullPointerException in that state.
     */
    protected Hashtable uniforms;
    protected Hashtable attributes;

    public void applySettings(Renderer renderer, final Model model) throws Exception
    {
        // A model that is not a Material fails here with a ClassCastException; otherwise it is
        // passed on to the subclass's onBind.
        final Material material = (Material)model;
        this.onBind(((JoglRenderTarget)renderer.getWindow()).getGL(), (JoglRenderer)renderer, material);
    }

    public abstract void onBind(final GL gl, final JoglRenderer renderer, final Material material) throws Exception;

    public void bind(Renderer renderer) throws Exception
    {
        prepareGL(((JoglRenderTarget)renderer.getWindow()).getGL(), (JoglRenderer)renderer);
    }

    public abstract void prepareGL(final GL gl, final JoglRenderer renderer) throws Exception;

    public void unload(Renderer renderer)
    {
        updateGL(((JoglRenderTarget)renderer.getWindow()).getGL(), (JoglRenderer)renderer);
    }

    public abstract void updateGL(final GL gl, final JoglRenderer renderer);

    /**
     * The render item must be a JoglVertexArray, which draws itself through the renderer.
     */
    public void applyTarget(Renderer renderer, RenderItem item)
    {
        ((JoglVertexArray)item).draw((JoglRenderer)renderer);
    }

    public void onRender(final GL gl, final JoglVertexArray joglRenderTarget)
    {
    }

    public void onRelease(final GL gl, final JoglVertexArray joglRenderTarget)
    {
    }

    public void dispose(Renderer renderer)
    {
        resetGL(((JoglRenderTarget)renderer.getWindow()).getGL(), (JoglRenderer)renderer);
    }

    /**
     * Deletes each vertex, fragment and program object that exists and marks each handle -1, so a
     * later build creates fresh ones. The tables are dropped and ready is cleared, so activateGL
     * will unbind instead of using the deleted program. updateGL runs last, with the shader
     * already in this unbuilt state.
     */
    public void resetGL(final GL gl, final JoglRenderer renderer)
    {
        if (vertexShader != -1)
        {
            gl.glDeleteObjectARB(vertexShader);
        }
        vertexShader = -1;
        if (fragmentShader != -1)
        {
            gl.glDeleteObjectARB(fragmentShader);
        }
        fragmentShader = -1;
        // loadOrder holds the program object handle that linkGL creates.
        if (loadOrder != -1)
        {
            gl.glDeleteObjectARB(loadOrder);
        }
        loadOrder = -1;

        uniforms = null;
        attributes = null;
        ready = false;

        updateGL(gl, renderer);
    }

    public void update(Renderer renderer)
    {
        activateGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    public void activateGL(final GL gl)
    {
        // Exceptions from GL or the manager are swallowed here, so a failed activation reports
        // nothing to the caller.
        try
        {
            // The program is used only when the shader is enabled, linked (ready) and the
            // manager's useCache flag is set; otherwise program 0 is bound and the current shader
            // is cleared.
            if (enabled && ready && GLSLManager.useCache)
            {
                gl.glUseProgramObjectARB(loadOrder);
                GLSLManager.getInstance().setCurrentShader(this);
            }
            else
            {
                deactivateGL(gl);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void reset(Renderer renderer)
    {
        deactivateGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    /**
     * This unbinds whatever program is in use, not just this one, and clears the manager's current
     * shader.
     */
    public void deactivateGL(final GL gl)
    {
        gl.glUseProgramObjectARB(0);
        GLSLManager.getInstance().setCurrentShader(null);
    }

    public void refresh(Renderer renderer) throws Exception
    {
        compileAndLink(((JoglRenderTarget)renderer.getWindow()).getGL(), (JoglRenderer)renderer);
    }

    /**
     * Linking needs the compiled objects, and linkGL fills the uniform and attribute tables, so
     * prepareGL runs only after both steps succeed; an exception from either step stops before
     * prepareGL.
     */
    public void compileAndLink(final GL gl, final JoglRenderer renderer) throws Exception
    {
        compileGL(gl);
        linkGL(gl);
        prepareGL(gl, renderer);
    }

    public void enable(Renderer renderer)
    {
        createVertexShaderGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    public void createVertexShaderGL(final GL gl)
    {
        // Comments are stripped before upload, and the handle is created only once, so calling
        // this again replaces the source on the same object.
        final String strippedVertex = GLSLManager.getInstance().stripComments(vertexSource);

        if (vertexShader == -1)
        {
            vertexShader = gl.glCreateShaderObjectARB(GL.GL_VERTEX_SHADER);
        }
        gl.glShaderSourceARB(vertexShader, 1, new String[]{strippedVertex}, new int[]{strippedVertex.length()});
    }

    public void disable(Renderer renderer)
    {
        createFragmentShaderGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    public void createFragmentShaderGL(final GL gl)
    {
        // This follows the vertex path, but with a fragment-shader object.
        final String strippedFragment = GLSLManager.getInstance().stripComments(fragmentSource);

        if (fragmentShader == -1)
        {
            fragmentShader = gl.glCreateShaderObjectARB(GL.GL_FRAGMENT_SHADER);
        }
        gl.glShaderSourceARB(fragmentShader, 1, new String[]{strippedFragment}, new int[]{strippedFragment.length()});
    }

    public void load(Renderer renderer) throws Exception
    {
        compileGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    /**
     * Each object is freshly loaded with its stripped source and then compiled. The first failure
     * logs that source and throws with the driver's info log, so the fragment stage is not reached
     * when the vertex stage fails.
     */
    public void compileGL(final GL gl) throws Exception
    {
        final int[] compileStatus = new int[1];

        Log.info("GLSLShader::compile(GL) -> Compiling vertex program");

        createVertexShaderGL(gl);
        if (vertexShader >= 0)
        {
            gl.glCompileShaderARB(vertexShader);
            gl.glGetObjectParameterivARB(vertexShader, GL.GL_OBJECT_COMPILE_STATUS_ARB, compileStatus);
            if (compileStatus[0] == 0)
            {
                // At most 65534 bytes of the log are read, and the first logLength[0] of them
                // become the exception message.
                final byte[] logBuffer = new byte[65535];
                final int[] logLength = new int[1];
                gl.glGetInfoLogARB(vertexShader, logBuffer.length - 1, logLength, logBuffer);
                Log.error("Vertex program code;\n" + GLSLManager.getInstance().stripComments(vertexSource));
                throw new Exception("GLSLShader::compile(GL) -> VertexProgram compilation failed! Compiler log '" + new String(logBuffer, 0, logLength[0]) + "'");
            }
        }
        else
        {
            Log.warning("GLSLShader::compile(GL) -> No VertexProgram defined, using default.");
        }

        Log.info("GLSLShader::compile(GL) -> Compiling fragment program");
        createFragmentShaderGL(gl);
        if (fragmentShader >= 0)
        {
            gl.glCompileShaderARB(fragmentShader);
            gl.glGetObjectParameterivARB(fragmentShader, GL.GL_OBJECT_COMPILE_STATUS_ARB, compileStatus);
            if (compileStatus[0] == 0)
            {
                final byte[] logBuffer = new byte[65535];
                final int[] logLength = new int[1];
                gl.glGetInfoLogARB(fragmentShader, logBuffer.length - 1, logLength, logBuffer);
                Log.error("Fragment program code;\n" + GLSLManager.getInstance().stripComments(fragmentSource));
                throw new Exception("GLSLShader::compile(GL) -> FragmentProgram compilation failed! Compiler log '" + new String(logBuffer, 0, logLength[0]) + "'");
            }
        }
        else
        {
            Log.warning("GLSLShader::compile(GL) -> No FragmentProgram defined, using default.");
        }
    }

    public void link(Renderer renderer) throws Exception
    {
        linkGL(((JoglRenderTarget)renderer.getWindow()).getGL());
    }

    public void linkGL(final GL gl) throws Exception
    {
        // The program object is created only on the first link, and later calls reuse that handle.
        if (loadOrder == -1)
        {
            loadOrder = gl.glCreateProgramObjectARB();
        }
        final int[] linkStatus = new int[1];

        // Only shader objects that exist are attached; a missing stage is left to GL's
        // fixed-function default, as the warnings in compileGL state.
        if (vertexShader >= 0)
        {
            gl.glAttachObjectARB(loadOrder, vertexShader);
        }
        if (fragmentShader >= 0)
        {
            gl.glAttachObjectARB(loadOrder, fragmentShader);
        }

        Log.info("GLSLShader::link(GL) -> Linking shader");
        gl.glLinkProgramARB(loadOrder);
        gl.glGetObjectParameterivARB(loadOrder, GL.GL_OBJECT_LINK_STATUS_ARB, linkStatus);
        // A failed link throws with the linker log and leaves ready as it was.
        if (linkStatus[0] == 0)
        {
            final byte[] logBuffer = new byte[65535];
            final int[] logLength = new int[1];
            gl.glGetInfoLogARB(loadOrder, logBuffer.length - 1, logLength, logBuffer);
            throw new Exception("GLSLShader::link(GL) -> Shader linking failed! Linker log '" + new String(logBuffer, 0, logLength[0]) + "'");
        }
        // Only after a successful link is the shader marked ready and the active uniforms and
        // attributes queried, since GL reports them only for a linked program.
        sourceLoaded = false;
        ready = true;

        searchUniforms(gl);
        searchAttributes(gl);
    }

    /**
     * Rebuilds the uniform table from the program's active uniform list; names are read into a
     * 256-byte buffer, so at most 255 bytes each.
     */
    public void searchUniforms(final GL gl)
    {
        final int[] count = new int[1];
        final int[] length = new int[1];
        final int[] size = new int[1];
        final int[] type = new int[1];
        final byte[] name = new byte[256];

        gl.glGetObjectParameterivARB(loadOrder, GL.GL_OBJECT_ACTIVE_UNIFORMS_ARB, count);

        uniforms = new Hashtable();

        for (int i = 0; i < count[0]; i++)
        {
            gl.glGetActiveUniformARB(loadOrder, i, name.length - 1, length, size, type, name);
            final String uniformName = new String(name, 0, length[0]);
            final int location = gl.glGetUniformLocationARB(loadOrder, uniformName);

            // Array uniforms are registered once, under their base name
            int index = 0;
            // Example: 'lights[0]' gives index 0 and base name 'lights', stored with the location
            // of 'lights[0]', while 'lights[1]' gives index 1 and is only logged. A name without
            // ']' keeps index 0 and its full name. If the text between the brackets is not a
            // number, index stays 0 and the bracket part is still cut off.
            String baseName = uniformName;
            if (baseName.endsWith("]"))
            {
                try
                {
                    index = Integer.parseInt(baseName.substring(baseName.lastIndexOf("[") + 1, baseName.lastIndexOf("]")));
                }
                catch (Exception e)
                {
                }
                baseName = baseName.substring(0, baseName.lastIndexOf("["));
            }
            // A repeated base name replaces the earlier entry, because Hashtable.put overwrites.
            if (index == 0)
            {
                uniforms.put(baseName, new GLSLUniform(baseName, type[0], size[0], location));
            }
            Log.debug("GLSLShader::searchUniforms() -> Uniform index = " + index + " name = " + baseName + ", type = " + type[0] + ", size = " + size[0] + ", location = " + location);
        }
    }

    /**
     * Rebuilds the attribute table from the active attributes, keyed by their full names; unlike
     * uniforms, these names are not split at brackets.
     */
    public void searchAttributes(final GL gl)
    {
        final int[] count = new int[1];
        final int[] length = new int[1];
        final int[] size = new int[1];
        final int[] type = new int[1];
        final byte[] name = new byte[256];

        gl.glGetObjectParameterivARB(loadOrder, GL.GL_OBJECT_ACTIVE_ATTRIBUTES_ARB, count);

        attributes = new Hashtable();

        for (int i = 0; i < count[0]; i++)
        {
            gl.glGetActiveAttribARB(loadOrder, i, name.length - 1, length, size, type, name);
            final String arrayName = new String(name, 0, length[0]);

            final int location = gl.glGetAttribLocationARB(loadOrder, arrayName);

            attributes.put(arrayName, new GLSLAttribute(arrayName, type[0], size[0], location));
            Log.debug("GLSLShader:searchAttributes() -> Attribute name = " + arrayName + ", type = " + type[0] + ", size = " + size[0] + ", location = " + location);
        }
    }

    /**
     * Looks up by exact name and gives null when the program has no active uniform of that name.
     */
    public GLSLUniform getUniform(final String name)
    {
        return (GLSLUniform)uniforms.get(name);
    }

    public GLSLAttribute getAttribute(final String name)
    {
        return (GLSLAttribute)attributes.get(name);
    }

    /**
     * Each setter does nothing for a name not in the table, such as a uniform the program does not
     * use. GL applies the value to the program currently in use, so activateGL must have bound
     * this shader first.
     */
    protected void setUniformIntArray(final GL gl, final String name, final int[] value)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setIntArray(gl, value);
        }
    }

    protected void setUniformVec3Array(final GL gl, final String name, final Vector3[] value)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setVec3Array(gl, value);
        }
    }

    protected void setUniformFloat(final GL gl, final String name, final float value)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setFloat(gl, value);
        }
    }

    protected void setUniformInt(final GL gl, final String name, final int value)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setInt(gl, value);
        }
    }

    protected void setUniformVec4(final GL gl, final String name, final Vector4 x)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setVec4(gl, x);
        }
    }

    protected void setUniformVec3(final GL gl, final String name, final Vector3 x)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setVec3(gl, x);
        }
    }

    protected void setUniformVec2(final GL gl, final String name, final Vector2 x)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setVec2(gl, x);
        }
    }

    protected void setUniformFloat2(final GL gl, final String name, final float x, final float y)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setFloat2(gl, x, y);
        }
    }

    protected void setUniformFloat3(final GL gl, final String name, final float x, final float y, final float z)
    {
        final GLSLUniform glslUniform = getUniform(name);
        if (glslUniform != null)
        {
            glslUniform.setFloat3(gl, x, y, z);
        }
    }

    /**
     * Enables the named attribute and points it at the buffer, while a name not among the active
     * attributes is ignored. Nothing in this method disables it again.
     */
    protected void setAttribute(final GL gl, final String name, final FloatBuffer floatBuffer)
    {
        final GLSLAttribute glslAttribute = getAttribute(name);
        if (glslAttribute != null)
        {
            glslAttribute.enableAttrib(gl, floatBuffer);
        }
    }

}
