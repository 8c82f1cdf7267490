/*
 * Checks that shader programs described by .prog property files load through the renderer's shader
 * manager, set their uniforms when bound, and load from a queue on the next frame. setUp opens a
 * GlFrame, writes a shared vertex source and a shared fragment source into a temporary "shader"
 * folder, and sets the media loader's working directory to that folder's parent. Each test writes
 * its own .prog file through writeProgram and does its GL work inside gl.run, so the work happens
 * in the render callback. A recording proxy around GL captures the uniform calls that the shader
 * makes on bind.
 */
package com.dornetor.theatre3.o3.renderer;

import static org.junit.Assert.*;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.o3.renderer.jogl.GLCaps;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders.GenericShader;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.java.games.jogl.GL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShaderLoadingTest {

	/**
	 * Joined to a simple class name to form the shader_class value, so "GenericShader" becomes the
	 * full name of the GenericShader class.
	 */
	private static final String SHADERS = "com.dornetor.theatre3.o3.renderer.jogl.glsl.shaders.";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GlFrame gl;

	@Before public void setUp() throws Exception {
		gl = new GlFrame();
		File dir = tmp.newFolder("shader");
		// The working directory is the temporary root, which is where the image file in the second
		// test is written; the program and shader sources sit in "shader" below it.
		MediaLoader.setStaticWorkingDir(dir.getParent());
		write(dir, "plain.vert", "void main()\n{\n\tgl_Position = ftransform();\n}\n");
		write(dir, "tint.frag", "uniform float speed;\nuniform vec3 tint;\n\nvoid main()\n{\n\tgl_FragColor = vec4(tint * speed, 1.0);\n}\n");
	}

	@After public void tearDown() {
		gl.dispose();
		// Cleared so that later tests do not resolve files against this test's temporary folder,
		// which the rule deletes.
		MediaLoader.setStaticWorkingDir(null);
	}

	private void write(File dir, String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(dir, name));
		w.write(text);
		w.close();
	}

	/**
	 * Writes "name.prog" with the shader class, the shared vertex and fragment files, and then the
	 * extra lines; a key in extra, such as fragment_program, therefore appears a second time,
	 * after the default line.
	 */
	private void writeProgram(String name, String shaderClass, String extra) throws Exception {
		write(new File(tmp.getRoot(), "shader"), name + ".prog", "shader_class=" + SHADERS + shaderClass
				+ "\nvertex_program=plain.vert\nfragment_program=tint.frag\n" + extra);
	}

	@Test public void programLoadsCompilesLinksAndSetsUniformsFromItsProperties() throws Throwable {
		// Each line names a type and a uniform: speed is the float 2.5 and tint is a vec3 given as
		// three comma-separated values. Both names match uniforms declared in tint.frag.
		writeProgram("tint", "GenericShader", "UNIFORM_FLOAT_speed=2.5\nUNIFORM_VEC3_tint=0.1,0.2,0.3\n");
		gl.run(r -> {
			GLSLShader shader = (GLSLShader) r.getShaderManager().loadShader(r, "tint");
			assertTrue(shader instanceof GenericShader);
			List<String> calls = new ArrayList<String>();
			// onBind is given the recording proxy rather than the real GL, so each glUniform call
			// is noted with its location and values. The expected strings use the location that
			// the shader itself reports for each uniform.
			shader.onBind(recording(r.getGL(), calls), r, (Material) r.createScene());
			assertTrue(calls.toString(), calls.contains("glUniform1fARB " + shader.getUniform("speed").location + " 2.5"));
			assertTrue(calls.toString(), calls.contains("glUniform3fARB " + shader.getUniform("tint").location + " 0.1 0.2 0.3"));
		});
	}

	@Test public void imageFileUniformsBindWithoutAMaterial() throws Throwable {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", new File(tmp.getRoot(), "tex.png"));
		write(new File(tmp.getRoot(), "shader"), "tex.frag", "uniform sampler2D tex;\n\nvoid main()\n{\n\tgl_FragColor = texture2D(tex, vec2(0.0));\n}\n");
		writeProgram("post", "GenericShader", "fragment_program=tex.frag\nUNIFORM_IMAGE_tex=tex.png\n");
		gl.run(r -> {
			GLSLShader shader = (GLSLShader) r.getShaderManager().loadShader(r, "post");
			List<String> calls = new ArrayList<String>();
			// Read before the bind, because the image uniform is expected on the unit just past
			// those already enabled, so the sampler's value equals this count.
			int unit = GLCaps.getEnabledUnitCount();
			shader.onBind(recording(r.getGL(), calls), r, null); // as a post-processing pass binds it
			assertTrue(calls.toString(), calls.contains("glUniform1iARB " + shader.getUniform("tex").location + " " + unit));
		});
	}

	/** Passes every call on to the real GL and notes each glUniform call with its arguments. */
	private GL recording(GL real, List<String> calls) {
		// Every call is forwarded to the real GL by reflection. Float arguments print through
		// string concatenation, which is how "2.5" and "0.1 0.2 0.3" come to appear in the
		// expected strings.
		return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class[] { GL.class }, (p, m, a) -> {
			if (m.getName().startsWith("glUniform")) {
				String call = m.getName();
				for (Object o : a) call += " " + o;
				calls.add(call);
			}
			return m.invoke(real, a);
		});
	}

	/**
	 * Both programs are queued before any frame has run. After one frame, the BasicShader program
	 * can be found, while the GenericShader program is expected to stay absent.
	 */
	@Test public void queuedShadersLoadOnTheNextFrameUnlessUnsupported() throws Throwable {
		writeProgram("queuedbasic", "BasicShader", "");
		writeProgram("queuedgeneric", "GenericShader", "");
		ShaderManager shaders = gl.renderer.getShaderManager();
		shaders.queueShader("queuedbasic");
		shaders.queueShader("queuedgeneric");
		assertNull(shaders.findShader("queuedbasic"));
		// An empty task still renders one whole frame, which is when the queued programs are
		// loaded.
		gl.run(r -> { });
		assertNotNull(shaders.findShader("queuedbasic"));
		assertNull(shaders.findShader("queuedgeneric"));
	}
}
