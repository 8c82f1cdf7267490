/*
 * Extends VideoInput with two frame-to-texture uploads: one given a Renderer, texture id, format
 * and flags, one given an id array and index.
 */
package com.dornetor.theatre3.o3.video;

import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.video.VideoInput;

public interface VideoInput3D extends VideoInput {
	public abstract void uploadFrameAsTexture( Renderer renderer, int textureId, int format, int flags );
    public abstract void getFrameAndUploadAsTexture( int[] glTextureIdForJogl, int textureIndex  );
}
