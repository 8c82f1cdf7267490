/*
 * Plays a short dxtv clip, loaded through a VideoHolder, into a GL texture. setUp opens the
 * GlFrame first, then points the working directory at the clip's resource folder and loads the
 * holder, whose video is cast to VideoInput3D. tearDown closes the video before it disposes the
 * window.
 */
package com.dornetor.theatre3.o3.video;

import static org.junit.Assert.*;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.holder.VideoHolder;
import com.dornetor.theatre3.o3.renderer.GlFrame;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DxtvVideoTest {

	private GlFrame gl;
	private VideoInput3D video;

	@Before public void setUp() throws Exception {
		gl = new GlFrame();
		MediaLoader.setStaticWorkingDir(new File(getClass().getResource("clip.dxtv").toURI()).getParent());
		VideoHolder holder = new VideoHolder("clip.dxtv");
		holder.loadResources(null, null);
		video = (VideoInput3D) holder.video;
	}

	@After public void tearDown() {
		video.close();
		gl.dispose();
		MediaLoader.setStaticWorkingDir(null);
	}

	/** Played from half way without loop, frames go into a texture until the clip's end. */
	@Test public void dxtvFilePlaysIntoATextureToItsEnd() throws Throwable {
		assertEquals(4, video.getWidth());
		assertEquals(1.0f, video.getDuration(), 0.001f);
		video.setLoop(false);
		video.pause();
		// Paused before the seek, so the position reads back as 0.5, within 0.01, before playback
		// starts.
		video.setPosition(0.5f);
		assertEquals(0.5f, video.getPosition(), 0.01f);
		int texture = gl.renderer.allocateTextureSlot();
		video.play();
		gl.run(r -> video.uploadFrameAsTexture(r, texture, 0, 0));
		// Waits up to about 10 s, in 50 ms steps, for the clip to reach its end.
		for (int i = 0; i < 200 && !video.isFinished(); i++) Thread.sleep(50);
		gl.run(r -> video.uploadFrameAsTexture(r, texture, 0, 0));
		assertTrue(video.isFinished());
		// With looping off, playback stops at the 1.0 duration and the loop count stays 0.
		assertEquals(1.0f, video.getPosition(), 0.001f);
		assertEquals(0, video.getLoopCount());
	}
}
