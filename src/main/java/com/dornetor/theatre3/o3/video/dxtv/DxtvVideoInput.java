/*
 * Plays DXTV files by reading one pre-compressed frame at a time and uploading it as a DXT texture
 * through JOGL. The constructor validates the header, computes each frame's file offset, sizes one
 * reusable frame buffer and creates a PlaybackTimer running at the header's frame rate.
 * uploadFrame asks the timer for the current frame number. Only when that number changed does it
 * read the frame from disk and call glCompressedTexImage2D on the bound texture. Playback controls
 * map onto the timer.
 */
package com.dornetor.theatre3.o3.video.dxtv;

import com.dornetor.theatre3.timing.PlaybackTimer;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.o3.renderer.jogl.GLCaps;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderTarget;
import com.dornetor.theatre3.o3.video.VideoInput3D;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;

import net.java.games.jogl.GL;

/**
 * DxtvVideoInput plays back compressed DXTV video files.
 */
public class DxtvVideoInput implements VideoInput3D {	
	private RandomAccessFile file = null;
	private DxtvHeader header = null;
	private int textureId = 0;
	private long[] frameOffsets = null;
	private byte[] frameData = null;
	private PlaybackTimer clock;
	private int currentFrame = 0;
	private boolean paused = false;
	private String fileName;

	public DxtvVideoInput(String fileName) throws Exception {
		this.fileName = fileName;
		// Holds -1 until setTextureId or uploadFrameAsTexture supplies a texture.
		this.textureId = -1;
		new File( fileName ).length();
		
		file = new RandomAccessFile( fileName, "r" );
		header = new DxtvHeader();
		
		try
		{
			header.readHeader( file );
		}
		catch ( Exception e )
		{
			// Closes the handle before the header error propagates.
			close();
			throw e;
		}
		
		frameOffsets = new long[header.getFrameCount()];

		for ( int i = 0; i < header.getFrameCount(); i++ )
		{
			// Frame i starts after the header plus i records of (4 + frameSize) bytes. With
			// frameSize 153600, frame 2 starts 307208 bytes after the header.
			frameOffsets[i] = file.getFilePointer() + ( header.getFrameSize() + 4 ) * i;
		}
		
		// readHeader rejected sizes above Integer.MAX_VALUE, so the cast keeps the value. This one
		// buffer is reused for every frame.
		frameData = new byte[(int)header.getFrameSize()];
		
		clock = new PlaybackTimer( header.getFrameRate() );
		
		// Looping is on by default. setLoop needs clock, so this call must come after the timer is
		// created.
		setLoop( true );
	}

	public void setTextureId( int textureId ) {
		this.textureId = textureId;
	}

	/**
	 * Close errors are ignored. After a successful close file is null, so a second call does
	 * nothing.
	 */
	public void close() {
		try
		{
			if ( file != null ) file.close();
			file = null;
		}
		catch ( Exception e ) {
		}
	}
	
	/**
	 * Loads a frame of video data into the internal framebuffer by seeking in
	 * the seekable stream
	 */
	private void loadFrame( int frame ) throws Exception
	{
		// Clamps out-of-range requests to the first or last frame. With zero frames the index ends
		// at -1 and the array access throws.
		if ( frame < 0 ) frame = 0;
		if ( frame >= frameOffsets.length )	frame = frameOffsets.length - 1;
		
		file.seek( frameOffsets[frame] );
		
		// Each record begins with its length, which must equal the header's frame size.
		int chunkSize = file.readInt();
		
		if ( chunkSize != frameData.length )
		{
			throw new Exception( "Expected data size is " + frameData.length + " but chunk header reports "
					+ chunkSize );
		}
		
		file.read( frameData, 0, chunkSize );
	}

	public void uploadFrame( Renderer renderer ) {
		// Truncates the timer position to a whole frame index.
		int newFrame = (int)clock.getPosition();

		// An unchanged frame is neither re-read nor re-uploaded. play() sets currentFrame to -1,
		// so a restart at frame 0 still uploads.
		if ( currentFrame != newFrame )
		{
			try
			{
			    // The renderer's window must be a JoglRenderTarget; any failure in this block
			    // prints the trace and logs an error.
			    GL gl = ((JoglRenderTarget)renderer.getWindow()).getGL();
			    
				// This is set before loading, so a frame that fails to load counts as current and
				// is not retried until the timer moves on.
				currentFrame = newFrame;

				loadFrame( currentFrame );
				
				// Binds textureId on unit 0 with repeat wrapping, linear filtering and modulate
				// mode.
				GLCaps.activateTextureUnit( 0, gl );
				gl.glEnable( gl.GL_TEXTURE_2D );
				gl.glBindTexture( gl.GL_TEXTURE_2D, textureId );
				
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_S, gl.GL_REPEAT );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_T, gl.GL_REPEAT );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR );
				gl.glTexEnvf( gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE );
                gl.glDisable( gl.GL_TEXTURE_GEN_S );
                gl.glDisable( gl.GL_TEXTURE_GEN_T );

				// Stays 0 when the header format is none of the three known values.
				int format = 0;

				if ( header.getFormat() == DxtvHeader.FORMAT_DXT1 )
					format = GL.GL_COMPRESSED_RGBA_S3TC_DXT1_EXT;
				else if ( header.getFormat() == DxtvHeader.FORMAT_DXT3 )
					format = GL.GL_COMPRESSED_RGBA_S3TC_DXT3_EXT;
				else if ( header.getFormat() == DxtvHeader.FORMAT_DXT5 )
					format = GL.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;
				
				// Replaces mip level 0 of the bound texture with the whole compressed frame
				// buffer.
				gl.glCompressedTexImage2D( gl.GL_TEXTURE_2D, 0, format, header.getWidth(), header
						.getHeight(), 0, frameData.length, frameData );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				Log.logError( "Error while uploading frame " + currentFrame + " of file: " + fileName );
			}
		}
	}

	/**
	 * Returns seconds as frames over rate, for example 250 frames at 25 fps gives 10.0. A rate of
	 * 0 yields Infinity or NaN through float division.
	 */
	public float getDuration() {
		return header.getFrameCount() / (float)header.getFrameRate();
	}

	public int getLoopCount() {
		return clock.getLoopCount();
	}

	public String getName() {
		return fileName;
	}

	public float getPosition() {
		return clock.getProgress();
	}

	public int getWidth() {
		return header.getWidth();
	}

	public int getHeight() {
		return header.getHeight();
	}

	public boolean isFinished() {
		return clock.isFinished();
	}

	/**
	 * Clears paused, so the next play() restarts from the beginning instead of resuming.
	 */
	public void stop() {
		clock.pause();
		paused = false;
	}

	public void pause() {
		clock.pause();
		paused = true;
	}

	public void play() {
		// A paused clip resumes where it stopped. Otherwise the timer restarts and the frame cache
		// is reset.
		if ( paused ) {
			clock.start();
			paused = false;
		} else {
			currentFrame = -1;
			clock.restart();
		}
	}

	public void setLoop( boolean loop ) {
		clock.setLength( header.getFrameCount(), loop );
	}

	public void setPosition( float position ) {
		// Scales a fraction by the duration, so 0.5 of a 10-second clip seeks to 5.0.
		clock.seek( getDuration() * position );
	}

	public void setRate( float rate ) {
		// Speed is in frames per second, so rate 2 at 25 fps gives 50.
		clock.setSpeed( header.getFrameRate() * rate );
	}

	/**
	 * format and flags are not used here. The compression format comes from the header.
	 */
	public void uploadFrameAsTexture( Renderer renderer, int textureId, int format, int flags ) {
		this.textureId = textureId;
		uploadFrame( renderer );
	}

	/**
	 * Decides by content, not extension: the file's first UTF string must equal the DXTV magic.
	 * Directories and read errors give false, and read errors are logged.
	 */
	public static boolean isDxtvFile(String path)
	{
		if ( new File(path).isDirectory() ) return false;
		String file = path.toLowerCase();
		
		String magic = "";
		
		try
		{
			DataInputStream in = new DataInputStream( new FileInputStream( path ) );
			try
			{
				magic = in.readUTF();
			}
			finally
			{
				in.close();
			}
		}
		catch ( IOException e )
		{
			Log.logError( "IOException or FileNotFound while reading file: " + path );
			return false;
		}

		return magic.equals( DxtvHeader.MAGIC );
	}

	public void getFrameAndUploadAsTexture( int[] glTextureIdForJogl, int textureIndex ) {
	}


	public void setChromaKeys( int[] keys ) {
	}

	public void setColorKeyer( int keyer ) {
	}

	public void setColorKeyParameter( int parameter, int value ) {
	}

	public void setColorKeySpillSuppression( boolean status ) {
	}

	public void setColorKeyTreshold( int newColorKeyingTreshold ) {
	}

	public void setJumpPoint( float time, float f , boolean fine ) {
	}

	public void clearJumpPoints() {
	}
	public int getColorKeyParameter( int parameter ) {
		return 0;
	}
	public void getFrame( Buffer buffer ) {
	}
	public void getFrame( int[] buffer ) {
	}
	public void getFrame( byte[] buffer ) {
	}
	public void makeReferenceImage() {
		
	}
	public void setVolume( float volume ) {
	}
}
