/*
 * Loads shader programs described by a ".prog" file of key=value lines. It reads the vertex and
 * fragment files that file names, creates the Shader subclass given by shader_class through
 * reflection, and caches it once load, link and bind all succeed. The cache and the pending-name
 * queue are static, so every manager instance shares them. queueShader defers names and loadQueued
 * drains them through the onlyIfSupported path. Requesting a cached path returns the same
 * instance, refreshed when it has source. Subclasses supply initialize and deactivateAll.
 */
package com.dornetor.theatre3.o3.renderer.shader;

import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.log.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class ShaderManager
{
	// Variables
	static public boolean useCache = true;
	static public String fragmentExtension = "frag";
	static public String vertexExtension = "vert";
	static public String programExtension = "prog";
	/**
	 * A per-instance field, unlike the static cache. Nothing in this class assigns it other than
	 * setCurrentShader.
	 */
	public Shader currentShader = null;
	/**
	 * Keyed by the path argument exactly as the caller passed it, not by the resolved file path.
	 * It holds only shaders whose load, link and bind all completed.
	 */
	private static Hashtable loadedShaders = new Hashtable();
	/**
	 * Names are kept in first-in first-out order until loadQueued consumes them.
	 */
	private static Vector pendingNames = new Vector();
	public static Scene context = null;
	
	// Methods
	public Scene getContext()
	{
		return context;
	}
	
	public void queueShader(String name)
	{
		pendingNames.add(name);
	}
	
	public void loadQueued(Renderer rend)
	{
	
		// Each name is removed before it is loaded, so a name that throws is logged and dropped
		// rather than retried, and the loop always ends.
		while(pendingNames.size() > 0)
		{
			try
			{
				String name = (String) pendingNames.remove(0);
				if(name != null)
				{
					loadShaderIfSupported(rend, name, true);
				}
			}
			catch(Exception e)
			{
				Log.writeException(e);
			}
		}
	}
		
	// Strip all comments
	public String stripComments(String programSource)
	{
		String strippedSource = "";
		
		StringTokenizer st = new StringTokenizer(programSource,"\n");
		while(st.hasMoreTokens())
		{
			String nextToken = st.nextToken().trim();
			// After trimming, blank lines and whole lines starting with // or # are removed, and
			// leading indentation is lost. A comment placed after code on the same line is kept.
			if(!nextToken.startsWith("//") && nextToken.length() > 0 && !nextToken.startsWith("#"))
			{
				strippedSource += nextToken + "\n";
				
			}
		}
			
		return strippedSource;
	}
		
	public Shader loadShaderIfSupported(Renderer rend, String path, boolean onlyIfSupported) throws Exception
	{
		return loadShaderProgram(rend, "shader", path, onlyIfSupported);
	}
	
	public Shader loadShader(Renderer rend, String path) throws Exception
	{
		return loadShaderProgram(rend, "shader", path, false);
	}
	
	public Shader loadShaderInCategory(Renderer rend, String category, String path) throws Exception
	{
		return loadShaderProgram(rend, category, path, false);
	}

	public Shader loadShaderProgram(Renderer rend, String category, String path, boolean onlyIfSupported) throws Exception
	{	
		Shader shader = findShader(path);
		
		// A cache hit skips all file reading, so the category and onlyIfSupported arguments have
		// no effect for a path already loaded.
		if(shader != null)
		{
			if(shader.isSourceLoaded())
				shader.refresh(rend);
			
			return shader;
		}
		
		if(category == null)
			category = "";
		
		// For example, category "shader" and path "water" with working directory "/data" give
		// "/data/shader/water.prog". A dot is inserted because programExtension has none.
		if(!category.endsWith("/")) category += "/";
		
		
		// The prefixed category is reused for the vertex and fragment paths, so those files
		// resolve against the working directory too.
		if(MediaLoader.getWorkingDirectory() != null && MediaLoader.getWorkingDirectory().length() > 0)
		{
			// Use local working directory
			category = MediaLoader.getWorkingDirectory() + "/" + category;
		}
		
		String programPath = category + path;
		
		if(!programExtension.startsWith(".")) programPath += ".";
		
		programPath += programExtension;
		
		Log.info("GLSLManager::loadProgram(Renderer, String, String) -> Loading program \'" + programPath + "\'");

		String line = "";
		
		Properties programProperties = new Properties();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(programPath));
			
			while( (line = br.readLine() )!= null)
			{
				String trimmedLine = line.trim();
				
				if(!trimmedLine.startsWith("//") && !trimmedLine.startsWith("#"))
				{
					// A line is used only if it splits into exactly two parts, so a value
					// containing "=" is skipped. Keys are lowercased and values keep their case. A
					// repeated key overwrites the earlier one.
					String[] item = trimmedLine.split("=");
					
					if(item != null && item.length == 2)
					{
						programProperties.put(item[0].trim().toLowerCase(), item[1].trim());
					}			
				}
					
			}
			
			br.close();
		}
		catch(Exception e)
		{
			Log.writeException(e);
			// The original exception is only logged. The new message names the last line read.
			throw new Exception("Program configuration loading failed, problem loading file \'" + programPath + "\' line \'" + line + "\'");
		}
		
		String shaderClass = (String) programProperties.get("shader_class");
		String vertexFileName = (String) programProperties.get("vertex_program");
		String fragmentFileName = (String) programProperties.get("fragment_program");
		
		// Writing the literal value "<null>" in the program file for either key makes the checks
		// below skip that stage, leaving its source null.
		String fragmentProgramPath = category + fragmentFileName;
		String vertexProgramPath = category + vertexFileName;
	
		String vertexProgramSource = null;

		// Load vertex program source
		if(vertexProgramPath.indexOf("<null>") < 0)
		{
			vertexProgramSource = "";
			line = "";
			
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(vertexProgramPath));
				
				while( (line = br.readLine() )!= null)
				{
					// Lines are trimmed and whole-line // comments are dropped. Blank lines and #
					// lines are kept, unlike in stripComments.
					line = line.trim();
					
					// Kept lines are joined with a newline between them.
					if(!line.startsWith("//"))
						vertexProgramSource += line + "\n";
				}
				
				br.close();
			}
			catch(Exception e)
			{
				Log.writeException(e);
				throw new Exception("VertexProgram loading failed, problem loading file \'" + vertexProgramPath + "\' line \'" + line + "\'");
			}
		}
		
		String fragmentProgramSource = null;
		
		// Load fragment program
		if(fragmentProgramPath.indexOf("<null>") < 0)
		{
			fragmentProgramSource = "";
			
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(fragmentProgramPath));
				
				while( (line = br.readLine() )!= null)
				{
					line = line.trim();
					
					if(!line.startsWith("//"))
						fragmentProgramSource += line + "\n";
				}
				
				br.close();
			}
			catch(Exception e)
			{
				Log.writeException(e);
				throw new Exception("FragmentProgram loading failed, problem loading file \'" + fragmentProgramPath + "\' line \'" + line + "\'");
			}
			
		}
		
		// Create new instance of shader
		shader = (Shader) Class.forName(shaderClass).newInstance();
		
		// The class was created with its no-argument constructor. An unsupported class is
		// discarded here, before it is named, configured or cached.
		if(onlyIfSupported && !shader.isSupported())
		{
			return null;
		}
		
		shader.setName(path);
		
		// Set shader properties object
		shader.setProperties(new ConfigLoader(programProperties));
		
		// Set enabled status
		boolean enabled = shader.getProperties().getBoolean("enabled",true);
		// The "enabled" property defaults to true. A disabled shader is returned configured but is
		// never loaded or cached, so asking for it again rereads every file.
		shader.setEnabled(enabled);
		
		// Set sources
		shader.setPaths(programPath, vertexProgramPath, fragmentProgramPath);
		
		// A skipped stage leaves its setter uncalled. sourceLoaded stays false only when both
		// stages were skipped.
		if(vertexProgramSource != null)
			shader.setVertexSource(vertexProgramSource);
		
		if(fragmentProgramSource != null)
			shader.setFragmentSource(fragmentProgramSource);
		
		// Load shader
		if(shader.isEnabled() )
		{
			try
			{
				// Any exception from the three steps disposes the shader, logs the error and
				// returns null. Only a shader that passes all three steps reaches the cache.
				shader.load(rend);
				shader.link(rend);	
				shader.bind(rend);
				
				// Add to hashtable
				loadedShaders.put(path, shader);
				
			}
			catch(Exception e)
			{
				shader.dispose(rend);
				Log.writeException(e);
				shader = null;
			}
		}
		
		return shader;
	}
	
	// Find shader based on path
	public Shader findShader(String path)
	{
		// Returns null for any path not successfully loaded before.
		return (Shader) loadedShaders.get(path);
	}

	public abstract void initialize(Renderer rend);
	
	public abstract void deactivateAll(Renderer rend);
	
	// Accessor for current shader
	public Shader getCurrentShader()
	{
		return currentShader;
	}
	
	// Mutator current shader
	public void setCurrentShader(Shader shader)
	{
		currentShader = shader;
	}
	
}
