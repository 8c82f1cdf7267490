/*
 * Embeds a JOGL GLCanvas in an AWT container and drives each frame through a Renderer pipeline and
 * a Renderable scene. The constructor builds canvas capabilities from O3Settings and registers
 * this object as the canvas listener. JOGL then calls init, display and reshape, which wrap their
 * GL work in makeCurrent and releaseCurrent, so the cached gl and glu are valid only while
 * inCallback is true. update() requests a frame once init has run. display draws the scene
 * directly, through an 800x600 framebuffer for a post-process shader, or into an offscreen pbuffer
 * whose copied texture is drawn as a full-screen quad.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.o3.renderer.shader.Shader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;

import net.java.games.jogl.DebugGL;
import net.java.games.jogl.GL;
import net.java.games.jogl.GLCanvas;
import net.java.games.jogl.GLCapabilities;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLDrawableFactory;
import net.java.games.jogl.GLEventListener;
import net.java.games.jogl.GLPbuffer;
import net.java.games.jogl.GLU;

public class JoglRenderTarget implements RenderWindow, GLEventListener
{
	/**
	 * Read only by the constructor, so changing it affects targets created afterwards.
	 */
	public static int depthBits=24;

    /**
     * Scene callbacks, called each frame in the order onRender, onUpdate, onAttach.
     */
    private Renderable      sceneRenderer   =null;
	private Renderer pipeline=null;
	private GLCanvas canvas=null;
	/**
	 * Set by makeCurrent and also overwritten by the pbuffer listener's display; may be a DebugGL
	 * wrapper.
	 */
	private GL gl=null;
	private GLU glu=null;
	private GLDrawable drawable=null;
	private Container parent=null;
	/**
	 * Set by makeCurrent and cleared by releaseCurrent; getGL/getGLU warn when it is false, and
	 * dispose polls it.
	 */
	private boolean inCallback=false;
	private boolean initialized=false;
	private boolean closed=false;
	/**
	 * When false, display skips beginFrame and clears only depth, and only if fallbackEnabled is
	 * also true.
	 */
	private boolean clearEnabled=true;
	public boolean fallbackEnabled=true;
	private boolean scissorEnabled=false;
	/**
	 * Incremented at the end of every display call; update waits until it exceeds 1 before
	 * creating the pbuffer.
	 */
	private int frameCount=0;
	private boolean updateEnabled=true;
	private int[] textures=null;
	private GLPbuffer pbuffer;
	/**
	 * Used for pbuffer creation, texture allocation and the per-frame copy size, so all three stay
	 * equal.
	 */
	public static int pbufferWidth=1024,pbufferHeight=512;
	private boolean pbufferReady=false;
	private boolean pbufferDisplaying=false;
	/**
	 * Static, so it is shared by every instance; assigned in the pbuffer listener's init.
	 */
	public static int pbufferTexture=0;

	/**
	 * Zero means the post-process framebuffer has not been created yet.
	 */
	private int postprocessBuffer=0;
	private int postprocessTexture=0;

	/**
	 * All-zero global ambient, so only enabled lights contribute ambient light.
	 */
	private static final float[] ambientColor={0.0f,0.0f,0.0f,0.0f};

	public JoglRenderTarget(Container parent,Renderer pipeline,Renderable renderer)
	{
		this.pipeline=pipeline;

        this.sceneRenderer = renderer;

		this.parent=parent;
		GLCapabilities caps=new GLCapabilities();
		caps.setDepthBits(depthBits);
		caps.setHardwareAccelerated(true);
		caps.setDoubleBuffered(true);

        // Both branches ask for 8 bits per channel and no stencil; only multisampling and its
        // sample count differ.
        if(O3Settings.getBoolean("FSAA"))
        {
            caps.setRedBits(8);
            caps.setGreenBits(8);
            caps.setBlueBits(8);
            caps.setAlphaBits(8);
            caps.setSampleBuffers(true);
            caps.setNumSamples(O3Settings.getInt("FSAA_SAMPLES"));
            caps.setStencilBits(0);
        }
        else
        {
            caps.setRedBits(8);
            caps.setGreenBits(8);
            caps.setBlueBits(8);
            caps.setAlphaBits(8);
            caps.setSampleBuffers(false);
            caps.setNumSamples(0);
            caps.setStencilBits(0);
        }
		try
		{
			// If creation fails, the exception is logged and the JVM exits, so the rest of the
			// class assumes canvas is non-null.
			canvas = GLDrawableFactory.getFactory().createGLCanvas(caps);
			canvas.addGLEventListener(this);
		}
		catch(Exception e)
		{
			Log.writeException(e);
			System.exit(1);
		}

		// A 1x1 GridLayout makes the canvas fill the parent. The explicit size copies the parent's
		// current size, which may be 0x0 if the parent has not been laid out yet.
		parent.setLayout(new GridLayout(1,1));
        parent.add(canvas);
        canvas.setSize(parent.getWidth(),parent.getHeight());
        parent.validate();
	}

    public Renderable getSettings()
    {
        return sceneRenderer;
    }

    public void setSettings(Renderable rendererSettings)
    {
        this.sceneRenderer = rendererSettings;
    }

	/**
	 * Returns initialized, which becomes true once init has run.
	 */
	public boolean isFullScreen()
	{
		return initialized;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public final GL getGL()
	{
		// The exception is thrown and caught at once only to print a stack trace naming the
		// caller; gl is returned either way.
		if(!inCallback)
			try { throw new RuntimeException("WARNING: Passing GL outside calback methods!"); }
			catch(Exception e) { e.printStackTrace(System.out); }
		return gl;
	}

	public final GLU getGLU()
	{
		if(!inCallback)
			try { throw new RuntimeException("WARNING: Passing GLU outside calback methods!"); }
			catch(Exception e) { e.printStackTrace(System.out); }
		return glu;
	}

	public Renderer getPipeline()
	{
		return pipeline;
	}

	public void show() { }
	/**
	 * hide() makes the canvas visible, and show() does nothing.
	 */
	public void hide() { canvas.setVisible(true); }

	/**
	 * Hides the canvas and detaches it from the parent; dispose relies on this to take the canvas
	 * off screen.
	 */
	public void repaint()
	{
        canvas.setVisible(false);
        parent.remove(canvas);
		parent.validate();
	}

	/**
	 * GL_VIEWPORT yields x, y, width, height. For a viewport of (0,0,800,600) this returns
	 * 800x600. It needs a current gl.
	 */
	public Vector2 getBounds()
	{
		int[] view=new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT,view);
		return new Vector2(view[2]-view[0],view[3]-view[1]);
	}

	public void setViewport(Vector2 position,Vector2 size)
	{
		gl.glViewport(position.getIntX(),position.getIntY(),size.getIntX(),size.getIntY());
	}

	public void restoreViewport()
	{
		// Uses the parent's size, not the canvas size, for the full viewport.
		gl.glViewport(0,0,parent.getWidth(),parent.getHeight());
	}

	/**
	 * Clips later drawing to the given rectangle until update2() disables the scissor test.
	 */
	public void setPosition(Vector2 position,Vector2 size)
	{
		gl.glEnable(GL.GL_SCISSOR_TEST);
		gl.glScissor(position.getIntX(),position.getIntY(),size.getIntX(),size.getIntY());
		scissorEnabled=true;
	}

	public void update2()
	{
		gl.glDisable(GL.GL_SCISSOR_TEST);
		scissorEnabled=false;
	}

	/**
	 * Sets clearEnabled; see display for its effect.
	 */
	public void setFullScreen(boolean full) { clearEnabled=full; }
	/**
	 * Toggles JOGL auto-swap; init turns it off, and display calls swapBuffers itself.
	 */
	public void setVisible(boolean visible) { canvas.setAutoSwapBufferMode(visible); }
	public void dispose()
	{
		// Waiting first keeps the listener from being removed in the middle of a frame.
		waitForCallback();
		canvas.removeGLEventListener(this);
		repaint();
		closed=true;
		Log.info("JoglRenderTarget closed");
	}

	/**
	 * Polls every 50 ms, ignores interrupts, and returns only once inCallback is false.
	 */
	private void waitForCallback()
	{
		while(inCallback)
			try { Thread.sleep(50); } catch(InterruptedException ie) { }
	}

	public Component getRenderTarget()
	{
		return canvas;
	}

	public Container getContainer()
	{
		return parent;
	}

	public Graphics getGraphics()
	{
		return canvas.getBufferStrategy().getDrawGraphics();
	}

	public void update()
	{
        // The pbuffer is built from the drawable stored by the last makeCurrent. Waiting for
        // frameCount > 1 means init and at least two frames have already run.
        if(O3Settings.getBoolean("PBUFFER") && frameCount>1 && pbuffer==null)
            createPbuffer(pbufferWidth,pbufferHeight);

        if(initialized)
        	canvas.display();
	}

	/**
	 * The wrapper is rebuilt only when the cached gl is not the drawable's own GL. When
	 * JOGL_DEBUG_GL is on, the cached DebugGL never equals it, so a new wrapper is made on each
	 * call.
	 */
	private void makeCurrent(GLDrawable target)
	{
		if(gl!=target.getGL())
		{
			if(O3Settings.getBoolean("JOGL_DEBUG_GL"))
				gl=new DebugGL(target.getGL());
			else
				gl=target.getGL();
		}
		glu=target.getGLU();
		drawable=target;
		GLCaps.initCaps(gl);
		inCallback=true;
	}

	private void releaseCurrent()
	{
		inCallback=false;
	}

	public void init(GLDrawable target)
	{
		// jogl compensation
    	canvas.setAutoSwapBufferMode(false);
    	// With auto redraw and AWT repaints off, frames come only from update() calling
    	// canvas.display().
    	canvas.setNoAutoRedrawMode(true);
    	canvas.setIgnoreRepaint(true);

		makeCurrent(target);

		Log.info("JOGL: Canvas GL is:  "+this.canvas.getGL().getClass().getName());
		Log.info("JOGL: Canvas GLU is: "+this.canvas.getGLU().getClass().getName());

		gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glEnable(GL.GL_DEPTH_TEST);

        for(int i=0;i<8;i++)
            gl.glDisable(GL.GL_LIGHT0+i);
		gl.glLightModelfv(GL.GL_LIGHT_MODEL_AMBIENT,ambientColor);
		// Reserves MAX_TEXTURES texture names up front, once per init.
		textures=new int[O3Settings.getInt("MAX_TEXTURES")];
		gl.glGenTextures(O3Settings.getInt("MAX_TEXTURES"),textures);

		// Leaves the matrix mode at GL_TEXTURE; reshape later switches it to GL_MODELVIEW.
		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();

        releaseCurrent();
		// Set only after GL setup, so update() never calls display before init has finished.
		initialized=true;
		Log.info("JoglRenderTarget initialized");
	}

	/**
	 * Creates a single-buffered offscreen drawable with 24-bit depth. Its listener's init
	 * allocates pbufferTexture and loads the "postprocess" shader. Its display renders the scene
	 * and copies the result into that texture.
	 */
	public void createPbuffer(int x,int y)
	{
		GLCapabilities caps=new GLCapabilities();
		caps.setDepthBits(24);
		caps.setDoubleBuffered(false);
		pbuffer=drawable.createOffscreenDrawable(caps,x,y);
		pbuffer.addGLEventListener(new GLEventListener()
		{
			public void init(GLDrawable drawable)
			{
				GL gl=drawable.getGL();
				GLU glu=drawable.getGLU();
				gl.glEnable(GL.GL_DEPTH_TEST);
				gl.glDepthFunc(GL.GL_LEQUAL);
				int[] texID=new int[1];
				gl.glGenTextures(1,texID);
				pbufferTexture=texID[0];
				gl.glBindTexture(GL.GL_TEXTURE_2D,pbufferTexture);
				// Reserves pbufferWidth x pbufferHeight of storage with no data, so
				// glCopyTexSubImage2D can fill it later.
				gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL.GL_RGB,pbufferWidth,pbufferHeight,0,GL.GL_RGB,GL.GL_UNSIGNED_INT,(byte[])null);
				gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
				// Clamping keeps the quad edges from sampling texels from the opposite border.
				gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP_TO_EDGE);
				Log.info("PBuffer initialized");
				// Lets the outer display draw the textured quad. A failure to load the shader
				// below is silently ignored.
				pbufferReady=true;
                try
                {
                    pipeline.getShaderManager().loadShader(getPipeline(),"postprocess");
                }
                catch(Exception e) { }
			}
			public void display(GLDrawable drawable)
			{
				pbufferDisplaying=true;
				// Replaces the outer gl and glu; the outer display calls makeCurrent(target)
				// afterwards to switch back.
				gl=drawable.getGL();
				glu=drawable.getGLU();
				pipeline.beginFrame();
				sceneRenderer.onRender(pipeline);
				pipeline.flushPending();
                sceneRenderer.onUpdate(pipeline);
				gl.glFlush();
                sceneRenderer.onAttach(pipeline);

				gl.glEnable(GL.GL_TEXTURE_2D);
				gl.glBindTexture(GL.GL_TEXTURE_2D,pbufferTexture);
				// Copies the pbuffer area from (0,0) into the texture at (0,0), matching the size
				// allocated in init.
				gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D,0,0,0,0,0,pbufferWidth,pbufferHeight);
				pbufferDisplaying=false;
			}
			public void reshape(GLDrawable drawable,int x,int y,int width,int height) { }
			public void displayChanged(GLDrawable drawable,boolean modeChanged,boolean deviceChanged) { }
		});
		Log.info("PBuffer constructed");
	}

	public void display(GLDrawable target)
	{
		if(pbuffer!=null)
		{
			// Set by hand so that scene callbacks calling getGL() inside pbuffer.display() do not
			// print warnings.
			inCallback=true;
			pbuffer.display();
			makeCurrent(target);
			pipeline.beginFrame();
			if(pbufferReady)
			{
				// A white vertex colour of 1.0 leaves the texture colours unchanged under the
				// default modulate mode.
				float val=1.0f;

                // shader
                try
                {
                    // If loading or applying the shader fails, the failure is ignored and the quad
                    // is drawn without it.
                    Shader shader=pipeline.getShaderManager().loadShaderInCategory(getPipeline(),null,"postprocess");
                    shader.update(getPipeline());
                    shader.applySettings(getPipeline(),null);
                }
                catch(Exception e) { }

				// pbuffer rendering
				gl.glPushAttrib(GL.GL_ENABLE_BIT);
				// The enable-bit push and pop restore the texturing, lighting and blend states
				// after the quad.
				gl.glEnable(GL.GL_TEXTURE_2D);
				gl.glBindTexture(GL.GL_TEXTURE_2D,pbufferTexture);
				gl.glDisable(GL.GL_LIGHTING);
				gl.glDisable(GL.GL_BLEND);
				gl.glBegin(GL.GL_QUADS);
				gl.glColor3f(val,val,val);
				gl.glTexCoord2f(0.0f,0.0f);
				// Corners span -1..1, which fill the viewport only when the current projection and
				// modelview are identity.
				gl.glVertex3f(-1.0f,-1.0f,0.0f );
				gl.glColor3f(val,val,val);
				gl.glTexCoord2f(1.0f,0.0f);
				gl.glVertex3f( 1.0f,-1.0f,0.0f );
				gl.glColor3f(val,val,val);
				gl.glTexCoord2f(1.0f,1.0f);
				gl.glVertex3f( 1.0f,1.0f,0.0f );
				gl.glColor3f(val,val,val);
				gl.glTexCoord2f(0.0f,1.0f);
				gl.glVertex3f(-1.0f,1.0f,0.0f );
				gl.glEnd();
				gl.glPopAttrib();

                pipeline.getShaderManager().deactivateAll(pipeline);
			}
			// Needed because init turned off auto-swap.
			canvas.swapBuffers();
			releaseCurrent();
		}
		else
		{
			makeCurrent(target);

            if(O3Settings.getString("DEFAULT_POSTPROCESS_SHADER")!=null)
            {
                // Zero means not yet created. The 800x600 framebuffer is made once and reused.
                if(postprocessBuffer==0)
                {
                    // Fixed at 800x600 whatever the canvas size; infos[0] is kept as the buffer
                    // handle and infos[1] as its texture.
                    int[] infos=((JoglRenderer)pipeline).createFramebuffer(800,600);
                    postprocessBuffer=infos[0];
                    postprocessTexture=infos[1];

                    Log.info("Buffer: "+postprocessBuffer+" Texture: "+postprocessTexture);
                }

                ((JoglRenderer)pipeline).bindFramebuffer(postprocessBuffer);
            }

            if(O3Settings.getBoolean("FSAA"))
                gl.glEnable(GL.GL_MULTISAMPLE);

            // clearEnabled selects a full beginFrame; otherwise fallbackEnabled selects a
            // depth-only clear. If both are false, nothing is cleared.
            if(clearEnabled)
				pipeline.beginFrame();
			else
			if(fallbackEnabled)
				((JoglRenderer)pipeline).clearDepth();

            pipeline.getShaderManager().deactivateAll(pipeline);
			sceneRenderer.onRender(pipeline);
			// updateEnabled is set through setResizable; the pbuffer path always calls
			// flushPending.
			if(updateEnabled) pipeline.flushPending();
			sceneRenderer.onUpdate(pipeline);
			((JoglRenderer)pipeline).flushQueue();
			sceneRenderer.onAttach(pipeline);

			if(O3Settings.getBoolean("FLUSH_AFTER_FRAME"))
				gl.glFlush();

            if(O3Settings.getBoolean("FSAA"))
                gl.glDisable(GL.GL_MULTISAMPLE);

            if(O3Settings.getString("DEFAULT_POSTPROCESS_SHADER")!=null)
            {
                ((JoglRenderer)pipeline).bindFramebuffer(0);

                try
                {
                    // The shader is looked up by name every frame. On failure it is logged and all
                    // shaders are deactivated, so the quad is drawn plain.
                    Shader shader=pipeline.getShaderManager().loadShaderInCategory(getPipeline(),"shader",O3Settings.getString("DEFAULT_POSTPROCESS_SHADER"));
                    shader.update(getPipeline());
                    shader.applySettings(getPipeline(),null);
                }
                catch(Exception e)
                {
                    Log.writeException(e);
                    pipeline.getShaderManager().deactivateAll(pipeline);
                }

                // Turns off units 0 to 3 and then enables and activates only unit 0, so the quad
                // samples only postprocessTexture.
                for(int i=0;i<4;i++)
                    GLCaps.disableTextureUnit(i,gl);
                GLCaps.enableTextureUnit(0,gl);
                GLCaps.activateTextureUnit(0,gl);

                pipeline.beginFrame();
                // Both matrices are pushed and reset to identity so the -1..1 quad covers the
                // viewport, then popped after drawing.
                gl.glMatrixMode(GL.GL_PROJECTION);
                gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPushMatrix();
                gl.glLoadIdentity();
                // The viewport is set to the canvas size and left that way after the pass.
                gl.glViewport(0,0,canvas.getWidth(),canvas.getHeight());

                gl.glPushAttrib(GL.GL_ENABLE_BIT);

                gl.glEnable(GL.GL_TEXTURE_2D);
                gl.glBindTexture(GL.GL_TEXTURE_2D,postprocessTexture);
                gl.glDisable(GL.GL_LIGHTING);
                gl.glDisable(GL.GL_BLEND);
                gl.glBegin(GL.GL_QUADS);
                gl.glTexCoord2f(0,0);
                gl.glColor4f(1,1,1,1);
                gl.glVertex3f(-1,-1,0.0f);
                gl.glTexCoord2f(1,0);
                gl.glColor4f(1,1,1,1);
                gl.glVertex3f(1,-1,0.0f);
                gl.glTexCoord2f(1,1);
                gl.glColor4f(1,1,1,1);
                gl.glVertex3f(1,1,0.0f);
                gl.glTexCoord2f(0,1);
                gl.glColor4f(1,1,1,1);
                gl.glVertex3f(-1,1,0.0f);
                gl.glEnd();
                gl.glPopAttrib();
                gl.glMatrixMode(GL.GL_PROJECTION);
                gl.glPopMatrix();
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glPopMatrix();

                pipeline.getShaderManager().deactivateAll(pipeline);

                if(O3Settings.getBoolean("FLUSH_AFTER_FRAME"))
                    gl.glFlush();
            }

			canvas.swapBuffers();
			releaseCurrent();
        }

        // Counted for both paths, which is what lets update() schedule pbuffer creation.
        frameCount++;
	}

	public void reshape(GLDrawable target,int x,int y,int width,int height)
	{
		// Only the matrix mode is set here; the viewport is left as it is until restoreViewport() or
		// setViewport() changes it.
		makeCurrent(target);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		releaseCurrent();
	}

	public void displayChanged(GLDrawable target,boolean modeChanged,boolean deviceChanged) { }

	public void setResizable(boolean enable)
	{
		// Controls whether the direct display path calls flushPending.
		this.updateEnabled=enable;
	}

	public boolean isInCallback()
	{
		// True between makeCurrent and releaseCurrent, including during pbuffer rendering.
		return inCallback;
	}
}
