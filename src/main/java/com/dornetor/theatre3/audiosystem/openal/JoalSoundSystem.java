/*
 * Sets up and tears down the process-wide OpenAL state that every JoalSound uses through the
 * static al handle. onInit runs only when masterSoundOn is set: it opens the device named
 * DirectSound, creates and activates a context, and places the listener. Any failure releases what
 * was opened and turns masterSoundOn off, so onReset skips its teardown. onReset releases the
 * context and device and clears al, which makes later JoalSound finalizers skip their deletes.
 */
package com.dornetor.theatre3.audiosystem.openal;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.log.Log;

import javax.sound.sampled.AudioFormat;

import net.java.games.joal.AL;
import net.java.games.joal.ALC;
import net.java.games.joal.ALFactory;

public class JoalSoundSystem extends SoundSystem {
	public static AL al = null;
	public static ALC alc = null;
	public static ALC.Context context = null;
	public static ALC.Device device = null;
	
	public static boolean initialized = false;

	// attribute list passed to alcCreateContext
	private static int[] contextAttributes = new int[] {
		4103, 4104
	};

	/**
	 * The listener sits 10 units along +z, facing -z with +y up (orientation is the at vector,
	 * then the up vector), so sources at the origin are straight ahead.
	 */
	private static float[] listenerPosition 	= {0.0f, 0.0f, 10.0f};
	private static float[] listenerVelocity 	= {0.0f, 0.0f, 0.0f};
	private static float[] listenerOrientation  = {0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f};
	
	public Sound createSound( AudioFormat audioFormat, byte[] soundData ) {
		return new JoalSound( audioFormat, soundData );
	}

	public void onInit() {
		if( masterSoundOn ) {
			try {
				ALFactory.initialize();
				
				al = ALFactory.getAL();
				alc = ALFactory.getALC();

				device = alc.alcOpenDevice( "DirectSound" );
				
				if( device == null ) {
					throw new Exception( "Could not find device " + "DirectSound" );
				}
				
				context = alc.alcCreateContext( device, contextAttributes );
				int alcError;
				// ALC errors are read per device, so each step is checked against the device just
				// opened.
				if( (alcError = alc.alcGetError( device )) != 0 ) {
					throw new Exception( getErrorString( alcError ) );
				}
				alc.alcMakeContextCurrent( context );
				if( (alcError = alc.alcGetError( device )) != 0 ) {
					throw new Exception( getErrorString( alcError ) );
				}
				
				if( al != null ) {
					al.alListenerfv( AL.AL_POSITION, listenerPosition );
					al.alListenerfv( AL.AL_VELOCITY, listenerVelocity );
					al.alListenerfv( AL.AL_ORIENTATION, listenerOrientation );
				} else {
					throw new Exception( "AL is null, using device " + "DirectSound" );
				}
				if( (alcError = al.alGetError()) != 0 ) {
					throw new Exception( getErrorString( alcError ) );
				}
				Log.info( "JOAL Init ok" );
			} catch( Exception e ) {
				Log.info( "Sound init error " + e + " muting sound..." );
				e.printStackTrace(System.out);
				if( context != null ) {
					try {
						alc.alcFreeCurrentContext();
					} catch( Exception e2 ) {
					}
					alc.alcDestroyContext( context );
					context = null;
				}
				if( device != null ) {
					alc.alcCloseDevice( device );
					device = null;
				}
				// With sound switched off, onReset does nothing, so the teardown above is the only
				// cleanup after a failed init.
				masterSoundOn = false;
			}
		}
	}
	
	public void onReset() {
		if( masterSoundOn ) {
			// clean up
			alc.alcGetError( device );
			al.alGetError();
			
			try {
				alc.alcFreeCurrentContext();
			} catch( Exception e ) {
				// An IllegalMonitorStateException is dropped without logging; any other exception
				// is logged and teardown continues.
				if( !(e instanceof IllegalMonitorStateException) ) {
					Log.info( "Error while closing JOAL: " + e );
				}
			}

			alc.alcDestroyContext( context );
			alc.alcCloseDevice( device );
			
			context = null;
			device = null;
			al = null;
			ALFactory.deinitialize();

			alc = null;
			
			Log.info( "Closed JOAL" );
		}
	}
	
	public static String getErrorString( int error ) {
		switch( error ) {
			case ALC.ALC_NO_ERROR:
				return "AL_NO_ERROR";
			case AL.AL_INVALID_NAME:
				return "AL_INVALID_NAME";
			case AL.AL_INVALID_ENUM:
				return "AL_INVALID_ENUM";
			case AL.AL_INVALID_VALUE:
				return "AL_INVALID_VALUE";
			case AL.AL_INVALID_OPERATION:
				return "AL_INVALID_OPERATION";
			case AL.AL_OUT_OF_MEMORY:
				return "AL_OUT_OF_MEMORY";
			default:
				// Codes not listed give null, so callers may build exceptions or log lines with a
				// null message.
				return null;
		}
	}
}
