/*
 * Adds two native methods to the native video input that upload the current frame as a texture,
 * one through a Renderer and one by texture id array and index.
 */
package com.dornetor.theatre3.o3.video;

import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.video.DirectShowVideoInput;

public class DirectShowVideoInput3D extends DirectShowVideoInput implements VideoInput3D {

	public DirectShowVideoInput3D() {
		super();
	}

	public native void uploadFrameAsTexture( Renderer renderer, int textureID, int format, int flags );
	public native void getFrameAndUploadAsTexture( int[] glTextureIdForJogl, int textureIndex );
}
