package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.log.Log;

/**
 * Contains low level rendering data for a <code>Mesh</code>
 */
public class MeshData {
	/** Position buffer foir rendering */
	protected VertexBuffer vertexBuffer=null;
	/** Normal buffer for rendering */
	protected VertexBuffer normalBuffer=null;
	/** Color buffer for rendering */
	protected VertexBuffer colorBuffer=null;
	/** Variable count of buffers needed for ffp rendering paths */
	protected VertexBuffer[] buffers=null;
	/** Names of buffers used as key by material */
	protected String[] bufferNames=null;
	protected VertexBuffer tangentBuffer=null;
	protected VertexBuffer texCoordBuffer=null;
	protected VertexBuffer extraBuffer=null;

	/** triangle/quad index buffer */
	protected int[] indices=null;
	protected int[] boneIndices=null;
	protected float weights[]=null;
	protected int[] matrixIndices=null;

	/** number of bones */
	protected int count=0;
	protected int type=0;

	public MeshData() {
		super();
	}



	/**
	 * Shares every buffer object and array with md. Only the buffers and bufferNames arrays are
	 * new, so setBuffer on this copy leaves md's slots alone, while edits inside a shared
	 * VertexBuffer show in both. Tangent, texture coordinate and extra buffers keep this object's
	 * own values.
	 */
	public void copyFrom(MeshData md) {
		this.vertexBuffer=md.vertexBuffer;
		this.normalBuffer=md.normalBuffer;
		this.colorBuffer=md.colorBuffer;
		this.indices=md.indices;
		this.boneIndices=md.boneIndices;
		this.weights=md.weights;
		this.count=md.count;
		this.matrixIndices=md.matrixIndices;
		this.type=md.type;

		if (md.buffers!=null) {
			this.buffers=new VertexBuffer[md.buffers.length];
			for(int f=0;f<md.buffers.length;f++) {
				this.buffers[f]=md.buffers[f]; // buffer is allocated shallow copied
			}
		} else {
			this.buffers=null;
		}

		if (md.bufferNames!=null) {
			this.bufferNames=new String[md.bufferNames.length];
			for(int f=0;f<md.bufferNames.length;f++) {
				this.bufferNames[f]=md.bufferNames[f];
			}
		} else {
			this.bufferNames=null;
		}

	}

    /**
	 * Validates presence of indices
	 * 
	 * @return true if index buffer is active 
	 */
	public boolean hasIndices() {
		if (indices!=null) {
			return true;
		}
		return false;
	}

    /**
     * Check vertex normal buffer
     * 
     * @return true if normal buffer is allocated and attached
     */
    public boolean hasNormalBuffer() {
    	if (normalBuffer!=null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Check polygon color buffer
     * 
     * @return true if color buffer is allocated and attached
     */
    public boolean hasColorBuffer() {
    	if (colorBuffer!=null) {
    		return true;
    	}
    	return false;
    }

    /**
     * Check special buffers array
     * 
     * @return true if the special buffers array is allocated
     */
    public boolean hasBuffers() {
    	if (buffers!=null) {
    		return true;
    	}
    	return false;    	
    }
    
    /**
     * Check weight buffer
     * 
     * @return true if weighting buffer is allocated and attached
     */
    public boolean hasWeights() {
    	if (weights!=null) {
    		return true;
    	} 
    	return false;
    }
    
	/**
	 * Get vertex normal buffer
	 * 
	 * @return vertex normals
	 */
	public VertexBuffer getNormalBuffer() {
		return normalBuffer;
	}

	/**
	 * Get polygon color buffer
	 * 
	 * @return polygon colors
	 */
	public VertexBuffer getColorBuffer() {
		return colorBuffer;
	}

	/**
	 * Get a reference to the vertex buffer
	 * @return VertexBuffer The vertex data
	 */
	public VertexBuffer getVertexBuffer() {
		return vertexBuffer;
	}

    /**
     * Return first buffer in array
     *
     * @return buffer
     */
	public VertexBuffer getFirstBuffer() {
		// Needs at least one allocated slot: throws when buffers is null or empty, unlike
		// getBuffer.
		return buffers[0];
	}

    public VertexBuffer getBuffer(int i) {
        if (buffers==null) {
            return null;
        }
        // Null for a missing array or an index out of range.
        if (i<0 || i>=buffers.length) {
            return null;
        }
        return buffers[i];
    }

    public String getBufferName(int i ) {
        if (bufferNames==null) {
            return null;
        }
        if (i<0 || i>=bufferNames.length) {
            return null;
        }
        return bufferNames[i];
    }

    /**
     * Returns 0 when either array is missing or no name matches, which cannot be told apart from a
     * match in slot 0. Null entries are skipped and a null s never matches.
     */
    public int indexOfBufferName(String s) {
        if (bufferNames==null) {
            return 0;
        }
        if (buffers==null) {
            return 0;
        }
        for(int f=0;f<bufferNames.length;f++) {
            if (bufferNames[f]!=null) {
                if (bufferNames[f].equals(s)) { return f; }
            }
        }
        return 0;
    }

    /**
	 * Assign matrix indices
	 * 
	 * @param matrixIndices
	 */
	public void setMatrixIndices(int[] matrixIndices) {
		// matrixIndices must not be null, because the log message reads its length.
		Log.debug("matrix indices set for object "+this+" matrix index array = "+matrixIndices+" size = "+matrixIndices.length);
		this.matrixIndices=matrixIndices;
	}

	/**
	 * Assign weights
	 * 
	 * @param weights
	 */
	public void setWeights(float[] weights) {
		// weights must not be null, because the log message reads its length.
		Log.debug("Weights set for object "+this+" weight array = "+weights+" size = "+weights.length);
		this.weights=weights;
	}
	
	/**
	 * Set bone count
	 * @param count number of bones
	 */
	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Assign position buffer
	 * @param buffer The <code>VertexBuffer</code>
	 */
	public void setVertexBuffer(VertexBuffer buffer) {
		vertexBuffer = buffer;
	}
	
	/**
	 * Assign index values
	 * @param indices the array as an int[]
	 */
	public void setIndices(int[] indices) {
		this.indices = indices;
	}
	
	/**
	 * Assign bone indices
	 * @param indices
	 */
	public void setBoneIndices(int[] indices) {
		boneIndices = indices;
	}
	
	/**
	 * Assign normals buffer
	 * @param buffer
	 */
	public void setNormalBuffer(VertexBuffer buffer) {
		normalBuffer = buffer;
	}

	/**
	 * Assign polygon colors
	 * @param buffer
	 */
	public void setColorBuffer(VertexBuffer buffer) {
		colorBuffer = buffer;
	}



	public VertexBuffer getExtraBuffer() {
		return extraBuffer;
	}

	/**
	 * Assign tangent buffer
	 * 
	 * @param buffer
	 */
	public void setTangentBuffer(VertexBuffer buffer) {
		tangentBuffer = buffer;
	}

	public VertexBuffer getTangentBuffer() {
		return tangentBuffer;
	}
	
	/**
	 * Assign texture coordinate buffer
	 * 
	 * @param buffer
	 */
	public void setTexCoordBuffer(VertexBuffer buffer) {
		texCoordBuffer = buffer;
	}
	
	/**
	 * Assign extra buffer
	 * 
	 * @param buffer
	 */
	public void setExtraBuffer(VertexBuffer buffer) {
		extraBuffer = buffer;
	}

	/**
	 * Add buffer to special buffers array
	 * 
	 * @param buffer the vertex buffer
	 * @param name the buffer name
	 */
	public void addBuffer(VertexBuffer buffer, String name) {
		// Always writes slot 0; with an array already allocated it replaces that slot instead of
		// appending. If buffers exists but bufferNames is null, setBuffer drops the call.
		if (buffers==null) {
			allocate(1);
		}
		setBuffer(buffer,name,0);
	}

	/**
	 * Add buffer to special buffers array
	 * 
	 * @param buffer the vertex buffer
	 * @param name the buffer name
	 * @param index the index in the array
	 */
	public void setBuffer(VertexBuffer buffer, String name, int index) {
		// Missing arrays or an index outside buffers make this do nothing, without error.
		if (buffers==null) return;
		if (bufferNames==null) return;
		if (index<0 || index>=buffers.length) return;
		buffers[index]=buffer;
		bufferNames[index]=name;
	}

	/**
	 * Allocate space for special rendering buffers
	 * 
	 * @param buffers number of buffers to allocate
	 */
	public void allocate(int buffers) {
		// Replaces both arrays and drops any earlier entries; equal sizes keep buffers[i] and
		// bufferNames[i] paired.
		this.buffers=new VertexBuffer[buffers];
		this.bufferNames=new String[buffers];
	}

	/**
	 * Get bone count
	 * @return number of bones
	 */
	public int getCount() {
		return count;
	}
}
