/*
 * Describes one shader program for a subclass to compile and use against a Renderer. It holds the
 * program's parsed properties, the resolved file paths, the vertex and fragment source text, and
 * flags that record whether it is enabled and whether any source text was supplied. The setters
 * only store values. The abstract lifecycle methods, from load through enable and disable, are
 * where a subclass does its work.
 */
package com.dornetor.theatre3.o3.renderer.shader;

import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.loading.ConfigLoader;

/**
 * Base for shader programs. ShaderManager sets the name, properties, paths and sources before
 * calling load, link and bind in that order.
 */
public abstract class Shader
{
	// Variables
	protected ConfigLoader properties;
	protected String name;
	protected String programPath;
	protected String vertexPath;
	protected String fragmentPath;
	protected String vertexSource;
	protected String fragmentSource;
	protected int loadOrder = -1;
	protected boolean ready = false;
	protected boolean enabled = true;
	/**
	 * Becomes true as soon as either source setter runs and is never cleared here. ShaderManager
	 * checks it on a cache hit to decide whether to call refresh.
	 */
	protected boolean sourceLoaded = false;

	// Methods
	public abstract void load(Renderer rend) throws Exception;
	
	public abstract void link(Renderer rend) throws Exception;
	
	public abstract void bind(Renderer rend) throws Exception;
	
	public abstract void unload(Renderer rend);
	
	public abstract void applyTarget(Renderer rend, RenderItem item);
	
	public abstract void applySettings(Renderer rend, Model model) throws Exception;
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * The default answer is yes. If a subclass returns false, loadShaderProgram returns null
	 * before naming or loading the shader when the caller passed onlyIfSupported.
	 */
	public boolean isSupported()
	{
		return true;
	}
	
	public abstract void dispose(Renderer rend);
	
	public abstract void update(Renderer rend);
	
	public abstract void reset(Renderer rend);
	
	public void setProperties(ConfigLoader properties)
	{
		this.properties = properties;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean isSourceLoaded() { return sourceLoaded; }
	
	public abstract void refresh(Renderer rend) throws Exception;
	
	public abstract void enable(Renderer rend);
	
	public abstract void disable(Renderer rend);
	
	public Shader()
	{
		vertexSource = null;
		fragmentSource = null;
	}
	
	public void setVertexSource(String vertexSource)
	{
		this.vertexSource = vertexSource;
		// This is set even when only one stage has source, so a program with just a fragment file
		// still counts as having source loaded.
		sourceLoaded = true;
	}
	
	public void setFragmentSource(String fragmentSource)
	{
		this.fragmentSource = fragmentSource;
		sourceLoaded = true;
	}
	
	public ConfigLoader getProperties()
	{
		return properties;
	}
	
	public void setPaths(String programPath, String vertexPath, String fragmentPath)
	{
		this.programPath = programPath;
		this.vertexPath = vertexPath;
		this.fragmentPath = fragmentPath;	
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	


}
