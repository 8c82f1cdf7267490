/*
 * Draws a triangle mesh with JOGL, trying in order a compiled display list, vertex buffer objects,
 * then client-side vertex arrays; a debug setting forces immediate mode instead. Setters record
 * which attribute arrays changed through per-attribute dirty flags, and buildVbos and
 * buildDisplayList clear them after uploading or recording. Colour, tangent, extra and
 * texCoordBuffer data turn the VBO path off, because it binds only coordinates, normals and named
 * texture-coordinate buffers. Every vertex array read here is cast to JoglFloatData to reach its
 * direct FloatBuffer.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.VertexBuffer;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLShader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.o3.skinning.MeshBaker;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.java.games.jogl.GL;
import net.java.games.jogl.util.BufferUtils;

public class JoglVertexArray extends RenderItem {

	protected IntBuffer indexBuffer = null;

	// VertexBufferObjects
	int coordVbo = -1;

	/**
	 * A value of -1 means no GL buffer has been generated yet; buildVbos generates each id once
	 * and reuses it on later uploads.
	 */
	int normalVbo = -1;

	int indexVbo = -1;

	/**
	 * One VBO per texture unit, allocated at first build with buffers.length entries, or one entry
	 * when buffers is null.
	 */
	int texCoordVbos[] = null;

	/**
	 * Each dirty flag is raised by its setters and cleared by buildVbos or buildDisplayList; any
	 * flag still raised makes drawDisplayList record the list again.
	 */
	boolean coordsDirty;

	boolean normalsDirty;

	boolean indicesDirty;

	boolean texCoordsDirty;

	/**
	 * Starts true and is cleared by the colour, tangent, texCoordBuffer and extra setters; nothing
	 * in this class sets it back.
	 */
	boolean useVbo = true;

	/**
	 * True only when the index, coordinate and normal VBOs all exist; texture-coordinate VBOs are
	 * optional.
	 */
	boolean vboReady = false;

	boolean listReady = false;

	int displayList = -1;

	/**
	 * Static across all instances: the first rejected update prints a message and returns, then
	 * the flag turns false and later updates of that kind take the normal path.
	 */
	private static boolean warnedNonIndexed = true;

	public JoglVertexArray(int length, int tupleSize, boolean useIndices, boolean isFrequentChange) {

	}

	public FloatBuffer getVertexBuffer2() {
		if (colorBuffer == null)
			return null;
		return ((JoglFloatData) colorBuffer).getFloatBuffer();
	}

	/**
	 * While dirty is set the new array is not stored; only normalsDirty is raised, so the next
	 * build re-uploads the normalBuffer already held.
	 */
	public void setNormalBuffer(VertexBuffer normalData) {
		if (!dirty)
			super.setNormalBuffer(normalData);
		normalsDirty = true;
	}

	public void setColorBuffer(VertexBuffer colorData) {
		if (!dirty)
			super.setColorBuffer(colorData);
		useVbo = false;
	}

	public void setTangentBuffer(VertexBuffer tangentData) {
		super.setTangentBuffer(tangentData);
		useVbo = false;
	}

	public void setTexCoordBuffer(VertexBuffer texCoordData) {
		super.setTexCoordBuffer(texCoordData);
		useVbo = false;
	}

	public void setExtraBuffer(VertexBuffer extraData) {
		super.setExtraBuffer(extraData);
		useVbo = false;
	}

	// Set the main vertex coordinates
	public void setVertexBuffer(VertexBuffer coordData) {
		if (dirty && !hasIndices() && warnedNonIndexed) {
			System.err.println("Updating composed non-indexed JOGL trianglearray is not permitted!");
			warnedNonIndexed = false;
			return;
		}
		if (!dirty)
			super.setVertexBuffer(coordData);
		coordsDirty = true;
	}

	public void addBuffer(VertexBuffer texCoordData, String texcoordSlot) {
		if (!dirty)
			super.addBuffer(texCoordData, texcoordSlot);
		texCoordsDirty = true;
	}

	public void setBuffer(VertexBuffer texCoordData, String texcoordSlot, int index) {
		super.setBuffer(texCoordData, texcoordSlot, index);
		texCoordsDirty = true;
	}

	// Set the indice array
	public void setIndices(int[] index) {
		// When dirty is set the existing buffer is reused, so its capacity must hold index.length,
		// or put throws BufferOverflowException.
		if (!dirty)
			indexBuffer = BufferUtils.newIntBuffer(index.length);
		indexBuffer.rewind();
		indexBuffer.put(index);
		super.setIndices(index);
		indicesDirty = true;
	}

	public void setBoneIndices(int[] boneIndices) {
		super.setBoneIndices(boneIndices);
	}

	/**
	 * With bone indices, MeshBaker bakes the skin and its result is copied back. Each setter is
	 * then called again with the baked arrays so every attribute's dirty flag rises and the next
	 * draw rebuilds from baked data. Of the named buffers, only the first goes through addBuffer;
	 * setBuffer then reapplies all of them.
	 */
	public void markDirty() {

		// Bake any skin
		if (boneIndices != null) {
			MeshBaker baker = new MeshBaker();
			baker.copyFrom(this);
			baker.bake();
			copyFrom(baker);
			indexBuffer = null;
			setVertexBuffer(vertexBuffer);
			if (hasNormalBuffer())
				setNormalBuffer(normalBuffer);
			if (hasColorBuffer())
				setColorBuffer(colorBuffer);
			if (hasBuffers())
				addBuffer(getBuffer(0), getBufferName(0));
			if (hasWeights()) {
				setWeights(weights);
				setMatrixIndices(matrixIndices);
			}
			if (buffers != null) {
				for (int j = 0; j < buffers.length; j++) {
					setBuffer(buffers[j], bufferNames[j], j);
				}
			}
		}

		super.markDirty();
	}

	public void update() {
	}

	/**
	 * Each dirty attribute gets its id on first use and is uploaded with STATIC_DRAW; sizes are
	 * float counts times 4 bytes, so 300 coordinates upload 1200 bytes.
	 */
	public void buildVbos(GL gl) {
		int[] outBuffer = new int[1];
		if (coordsDirty) {
			Log.debug("Building coordinate VBO");
			if (coordVbo == -1) {
				gl.glGenBuffersARB(1, outBuffer);
				coordVbo = outBuffer[0];
			}
			gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, coordVbo);
			gl.glBufferDataARB(GL.GL_ARRAY_BUFFER_ARB, vertexBuffer.getLength() * 4, ((JoglFloatData) vertexBuffer).getFloatBuffer(), GL.GL_STATIC_DRAW_ARB);
			coordsDirty = false;
		}

		if (normalsDirty) {
			Log.debug("Building normals VBO");
			if (normalVbo == -1) {
				gl.glGenBuffersARB(1, outBuffer);
				normalVbo = outBuffer[0];
			}
			gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, normalVbo);
			gl.glBufferDataARB(GL.GL_ARRAY_BUFFER_ARB, normalBuffer.getLength() * 4, ((JoglFloatData) normalBuffer).getFloatBuffer(), GL.GL_STATIC_DRAW_ARB);
			normalsDirty = false;
		}

		if (texCoordsDirty) {
			Log.debug("Building texcoordinate VBO");
			if (texCoordVbos == null) {
				if (buffers != null) {
					texCoordVbos = new int[buffers.length];
					gl.glGenBuffersARB(buffers.length, texCoordVbos);
				} else {
					texCoordVbos = new int[1];
					gl.glGenBuffersARB(1, texCoordVbos);
				}
			}

			// VBO i holds the buffer whose name matches unit i's name, not necessarily buffers[i].
			for (int i = 0; i < GLCaps.getEnabledUnitCount() && i < buffers.length; i++) {
				int foundPos = indexOfBufferName(GLCaps.unitNames[i]);
				if (buffers[foundPos] != null) {
					gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, texCoordVbos[i]);
					gl.glBufferDataARB(GL.GL_ARRAY_BUFFER_ARB, buffers[foundPos].getLength() * 4, ((JoglFloatData) buffers[foundPos]).getFloatBuffer(), GL.GL_STATIC_DRAW_ARB);
				}
			}
			texCoordsDirty = false;
		}

		if (indicesDirty) {
			Log.debug("Building indice VBO");
			if (indexVbo == -1) {
				gl.glGenBuffersARB(1, outBuffer);
				indexVbo = outBuffer[0];
			}
			gl.glBindBufferARB(GL.GL_ELEMENT_ARRAY_BUFFER_ARB, indexVbo);
			gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER_ARB, indices.length * 4, indices, GL.GL_STATIC_DRAW_ARB);
			indicesDirty = false;
		}

		if (indexVbo >= 0 && coordVbo >= 0 && normalVbo >= 0) {
			vboReady = true;
		} else {
			vboReady = false;
		}

		// Both targets are unbound so later client-array draws pass real pointers rather than
		// offsets into a bound buffer.
		gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, 0);
		gl.glBindBufferARB(GL.GL_ELEMENT_ARRAY_BUFFER_ARB, 0);

		Log.debug("VBO in use = " + useVbo + " VBO initialized = " + vboReady);
	}

	public boolean drawVbo(GL gl) {
		if (!GLCaps.hasVertexBufferObject || !O3Settings.getBoolean("USE_VERTEX_BUFFER_OBJECTS")) {
			return false;
		}

		// Meshes under 1000 triangles skip VBOs, using integer division: 2997 indices give 999 and
		// return false, while 3000 indices give 1000 and go on.
		if (indices.length / 3 < 1000) {
			return false;
		}

		if (useVbo) {
			// Build if necessary
			buildVbos(gl);

			if (vboReady) {
				gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
				gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, coordVbo);
				gl.glVertexPointer(3, GL.GL_FLOAT, 0, BufferUtils.bufferOffset(0));

				gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
				gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, normalVbo);
				gl.glNormalPointer(GL.GL_FLOAT, 0, BufferUtils.bufferOffset(0));
				if (texCoordVbos != null) {
					for (int i = 0; i < GLCaps.getEnabledUnitCount() && i < buffers.length; i++) {
						gl.glClientActiveTexture(GLCaps.textureUnitIds[i]);
						int foundPos = indexOfBufferName(GLCaps.unitNames[i]);
						if (buffers[foundPos] != null) {
							gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
							gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, texCoordVbos[i]);
							gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, BufferUtils.bufferOffset(0));
						}
					}
				}

				gl.glBindBufferARB(GL.GL_ELEMENT_ARRAY_BUFFER_ARB, indexVbo);
				int mode = GL.GL_TRIANGLES;
				if (Model.visible)
					mode = GL.GL_LINES;

				gl.glDrawElements(mode, indices.length, GL.GL_UNSIGNED_INT, BufferUtils.bufferOffset(0));

				gl.glBindBufferARB(GL.GL_ARRAY_BUFFER_ARB, 0);
				gl.glBindBufferARB(GL.GL_ELEMENT_ARRAY_BUFFER_ARB, 0);
				gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
				gl.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
				return true;
			}
		}

		return false;
	}

	/**
	 * Sends each index as white colour, then a texture coordinate per unit (two floats per
	 * vertex), then a normal, then the position; the position comes last because glVertex emits
	 * the vertex with the current attributes. Index 5 reads coords 15 to 17 and texture
	 * coordinates 10 and 11.
	 */
	public void drawImmediate(GL gl) {
		float[] coords = vertexBuffer.getData();
		float[] normals = null;
		if (normalBuffer != null) {
			normals = normalBuffer.getData();
		}
		int bufferNum = GLCaps.getEnabledUnitCount();
		if (buffers != null) {
			if (bufferNum > buffers.length) {
				bufferNum = buffers.length;
			}
		} else {
			bufferNum = 0;
		}
		float[][] bufferArrays = null;
		if (bufferNum > 0)
			bufferArrays = new float[bufferNum][];
		for (int k = 0; k < GLCaps.getEnabledUnitCount() && k < bufferNum; k++) {
			int foundPos = indexOfBufferName(GLCaps.unitNames[k]);
			if (buffers[foundPos] != null) {
				bufferArrays[k] = buffers[foundPos].getData();
			}
		}
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];
			gl.glColor4f(1f, 1f, 1f, 1f);
			if (bufferArrays != null) {
				for (int k = 0; k < bufferArrays.length; k++) {
					if (bufferArrays[k] != null)
						gl.glMultiTexCoord2fARB(GL.GL_TEXTURE0 + k, bufferArrays[k][index * 2], bufferArrays[k][1 + index * 2]);
				}
			}
			if (normals != null)
				gl.glNormal3f(normals[index * 3], normals[1 + index * 3], normals[2 + index * 3]);
			gl.glVertex3f(coords[index * 3], coords[1 + index * 3], coords[2 + index * 3]);
		}
		gl.glEnd();
	}

	/**
	 * GL_COMPILE records without drawing, and all four dirty flags are cleared because the list
	 * now holds the current data.
	 */
	public void buildDisplayList(GL gl) {
		if (displayList >= 0) {
			gl.glDeleteLists(displayList, 1);
		}
		displayList = gl.glGenLists(1);
		gl.glNewList(displayList, GL.GL_COMPILE);
		drawImmediate(gl);
		gl.glEndList();
		listReady = true;
		coordsDirty = false;
		indicesDirty = false;
		texCoordsDirty = false;
		normalsDirty = false;
	}

	public boolean drawDisplayList(GL gl) {
		if (!O3Settings.getBoolean("USE_DISPLAYLISTS") || hasWeights())
			return false;
		// While the vertex data reports a change, the list is bypassed so a stale compiled copy is
		// not drawn.
		if (((JoglFloatData) vertexBuffer).isDirty())
			return false;
		if (!listReady || coordsDirty || indicesDirty || texCoordsDirty || normalsDirty) {
			buildDisplayList(gl);
		}

		if (displayList != -1) {
			gl.glCallList(displayList);
			return true;
		}

		return false;
	}

	public void draw(JoglRenderer renderer) {

		// Get the OpenGL node
		GL gl = renderer.getGL();

		// Immediate render for debugging
		if (O3Settings.getBoolean("DRAW_DEBUG")) {
			drawImmediate(gl);
			return;
		}

		// Client arrays run only when neither the display list nor the VBO path drew; the current
		// shader's onRender and onRelease bracket that draw.
		if (!drawDisplayList(gl) && !drawVbo(gl)) {

			GLSLShader shader = (GLSLShader) renderer.getShaderManager().getCurrentShader();
			if (shader != null) {
				shader.onRender(gl, this);
			}

			// Vertex coordinates
			if (O3Settings.getBoolean("USE_VERTEXBUFFER_EXTENSIONS")) {
				gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
				if (tangentBuffer != null)
					gl.glVertexPointerEXT(3, GL.GL_FLOAT, 0, ((JoglFloatData) tangentBuffer).getFloatBuffer().capacity(), ((JoglFloatData) tangentBuffer).getFloatBuffer());
				else
					gl.glVertexPointerEXT(3, GL.GL_FLOAT, 0, vertexBuffer.getLength(), ((JoglFloatData) vertexBuffer).getFloatBuffer());

			} else {

				gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
				if (tangentBuffer != null) {
					gl.glVertexPointer(3, GL.GL_FLOAT, 0, ((JoglFloatData) tangentBuffer).getFloatBuffer());
				} else {
					gl.glVertexPointer(3, GL.GL_FLOAT, 0, ((JoglFloatData) vertexBuffer).getFloatBuffer());
				}
			}

			// Texture coordinates, looked up by the name of each texture unit
			if (hasBuffers()) {
				for (int i = 0; i < GLCaps.getEnabledUnitCount(); i++) {
					gl.glClientActiveTexture(GLCaps.textureUnitIds[i]);
					int foundPos = indexOfBufferName(GLCaps.unitNames[i]);
					if (O3Settings.getBoolean("USE_VERTEXBUFFER_EXTENSIONS")) {
						if (buffers != null && buffers.length > foundPos && buffers[foundPos] != null) {
							gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
							gl.glTexCoordPointerEXT(2, GL.GL_FLOAT, 0, buffers[foundPos].getLength(), ((JoglFloatData) buffers[foundPos]).getFloatBuffer());
						}
					} else {
						if (buffers[foundPos] != null) {
							gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
							gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, ((JoglFloatData) buffers[foundPos]).getFloatBuffer());
						}
					}
				}
			}

			// Normals
			if (hasNormalBuffer()) {
				if (O3Settings.getBoolean("USE_VERTEXBUFFER_EXTENSIONS")) {
					gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
					if (texCoordBuffer != null)
						gl.glNormalPointerEXT(GL.GL_FLOAT, 0, ((JoglFloatData) texCoordBuffer).getFloatBuffer().capacity(), ((JoglFloatData) texCoordBuffer).getFloatBuffer());
					else
						gl.glNormalPointerEXT(GL.GL_FLOAT, 0, normalBuffer.getLength(), ((JoglFloatData) normalBuffer).getFloatBuffer());
				} else {
					gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
					if (texCoordBuffer != null)
						gl.glNormalPointer(GL.GL_FLOAT, 0, ((JoglFloatData) texCoordBuffer).getFloatBuffer());
					else
						gl.glNormalPointer(GL.GL_FLOAT, 0, ((JoglFloatData) normalBuffer).getFloatBuffer());
				}
			}

			int renderMode = GL.GL_TRIANGLES;

			if (Model.visible)
				renderMode = GL.GL_LINES;

			if (hasIndices()) {
				// The count and the data both come from the indices array.
				gl.glDrawElements(renderMode, indices.length, GL.GL_UNSIGNED_INT, indices);
			} else {
				// Without indices, the vertex count is the coordinate float count over 3, so 36
				// floats draw 12 vertices.
				gl.glDrawArrays(renderMode, 0, vertexBuffer.getLength() / 3);
			}

			// Disable the arrays again
			if (O3Settings.getBoolean("USE_VERTEXBUFFER_EXTENSIONS")) {
				gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
				gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
			} else {
				gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL.GL_TEXTURE_COORD_ARRAY);
				gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
			}

			if (shader != null) {
				shader.onRelease(gl, this);
			}

		}

	}

}
