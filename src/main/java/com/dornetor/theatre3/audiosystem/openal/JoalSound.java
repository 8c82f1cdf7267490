/*
 * Plays one in-memory sound through OpenAL via JOAL, using the shared AL handle held in
 * JoalSoundSystem.al. The constructor uploads the bytes into one buffer and attaches it to one
 * source. On any failure the ids stay -1, and every playback and volume method then does nothing
 * or returns a default. Volume is kept on a 0–100 scale and stored as the source's AL_GAIN divided
 * by 100. Finalization stops the source and deletes the source and buffer, but only while the AL
 * handle still exists.
 */
package com.dornetor.theatre3.audiosystem.openal;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.log.Log;

import javax.sound.sampled.AudioFormat;

import net.java.games.joal.AL;

public class JoalSound extends Sound {
	// JOAL variables
	private int bufferId	= -1;	
	private int sourceId	= -1;
	
	// sound variables
	private byte[] audioData		= null;
	private AudioFormat format		= null;
	private float volume			= 100;
	private float volumeOffset		= 0;
	
	/**
	 * One-element arrays reused as out-parameters for the alGetSource queries.
	 */
	private float[] sourceVolume = new float[1];
	private int[] sourceState = new int[1];
	
	/**
	 * Leaves both ids at -1, giving a sound on which every call is a no-op.
	 */
	public JoalSound() {
	}
	public JoalSound( AudioFormat audioFormat, byte[] soundData ) {
		audioData	= soundData;
		format		= audioFormat;
		
		createSource();
	}
	
	public void createSource() {
		int[] buffers = new int[2];
		int[] source = new int[1];
		try {
			// create buffer
			
			JoalSoundSystem.al.alGenBuffers( 1, buffers );
			
			int error;
			if( (error = JoalSoundSystem.al.alGetError()) != 0 ) {
				throw new Exception( JoalSoundSystem.getErrorString( error ) );
			}
			
			// fill buffer
			int bufferFormat = AL.AL_FORMAT_MONO16;
			// Anything that is not 8-bit is uploaded as 16-bit; for example, 8-bit audio with 2
			// channels ends up as STEREO8.
			if( format.getChannels() == 2 ) {
				bufferFormat = AL.AL_FORMAT_STEREO16;
			}
			if( format.getSampleSizeInBits() == 8 ) {
				bufferFormat = AL.AL_FORMAT_MONO8;
				if( format.getChannels() == 2 ) {
					bufferFormat = AL.AL_FORMAT_STEREO8;
				}
			}
			// The sample rate is truncated to an int, so 22050.0 becomes 22050.
			JoalSoundSystem.al.alBufferData( 
					buffers[0], 
					bufferFormat,
					audioData,
					audioData.length, 
					(int)format.getSampleRate() );
			if( (error = JoalSoundSystem.al.alGetError()) != 0 ) {
				throw new Exception( JoalSoundSystem.getErrorString( error ) );
			}
			// create source
			JoalSoundSystem.al.alGenSources( 1, source );
			if( (error = JoalSoundSystem.al.alGetError()) != 0 ) {
				throw new Exception( JoalSoundSystem.getErrorString( error ) );
			}
			JoalSoundSystem.al.alSource3f( source[0], AL.AL_POSITION, 0, 0, 0 );
			JoalSoundSystem.al.alSource3f( source[0], AL.AL_VELOCITY, 0, 0, 0 );
			JoalSoundSystem.al.alSourcei( source[0], AL.AL_LOOPING, AL.AL_FALSE );
			JoalSoundSystem.al.alSourcef( source[0], AL.AL_PITCH, 1);
			JoalSoundSystem.al.alSourcei( source[0], AL.AL_BUFFER, buffers[0] );
			if( (error = JoalSoundSystem.al.alGetError()) != 0 ) {
				throw new Exception( JoalSoundSystem.getErrorString( error ) );
			}
			// Ids are stored only after every step has succeeded, so a failed setup keeps the -1
			// sentinel.
			bufferId 	= buffers[0];
			sourceId 	= source[0];
		} catch( Exception e ) {
			Log.info( "NoShowStopper Sounderror:" + e );
			e.printStackTrace(System.out);
			// Deletes whatever was generated before the failure, then reads the error to clear it
			// so that a later check does not report it.
			if( JoalSoundSystem.al != null ) {
				if( source[0] != 0 ) {
					JoalSoundSystem.al.alDeleteSources( 1, source );
				}
				if( buffers[0] != 0 ) {
					JoalSoundSystem.al.alDeleteBuffers( 1, buffers );
				}
				JoalSoundSystem.al.alGetError();
			}
		}
	}
	
	public Sound copy() {
		// A sound whose setup failed copies to another empty sound instead of retrying the upload.
		if( sourceId == -1 ) {
			JoalSound sound = new JoalSound();
			sound.setVolume( getVolume() );
			
			return sound;
		}
		JoalSound sound = new JoalSound(format,audioData);
		sound.setVolume( getVolume() );
		return sound;
	}
	
	public void play( boolean fromPos ) {
		if( sourceId == -1 ) {
			return;
		}
		
		// Looping is turned off first because loop() leaves AL_LOOPING set on the same source.
		JoalSoundSystem.al.alSourcei( sourceId, AL.AL_LOOPING, AL.AL_FALSE );
		if( fromPos == false ) {
			JoalSoundSystem.al.alSourceRewind( sourceId );
		}
		JoalSoundSystem.al.alSourcePlay( sourceId );
	}
	
	public void stop() {
		if( sourceId == -1 ) {
			return;
		}
		
		JoalSoundSystem.al.alSourceStop( sourceId );
		muted = false;
	}
	
	public void loop( boolean fromPos ) {
		if( sourceId == -1 ) {
			return;
		}
		muted = true;
		JoalSoundSystem.al.alSourcei( sourceId, AL.AL_LOOPING, AL.AL_TRUE );
		if( fromPos == false ) {
			JoalSoundSystem.al.alSourceRewind( sourceId );
		}
		JoalSoundSystem.al.alSourcePlay( sourceId );
	}
	
	public void setVolume( float volume ) {
		if( sourceId == -1 ) {
			return;
		}
		// Volume 80 with no offset sets a gain of 0.8.
		JoalSoundSystem.al.alSourcef( sourceId, AL.AL_GAIN, clampVolume(volume+volumeOffset) / 100f );
	}
	
	public float getVolume() {
		if(sourceId == -1)
		{
			return 100;
		}
		
		JoalSoundSystem.al.alGetSourcef( sourceId, AL.AL_GAIN, sourceVolume );
		
		// Reverses setVolume, so a gain of 0.8 reads back as 80.
		return clampVolume( sourceVolume[0] * 100 - volumeOffset );
	}
	
	private float clampVolume( float volume ) {
		if( volume < 0 )
			return 0;
		if( volume > 100 )
			return 100;
		return volume;
	}
	
	public boolean isPlaying() {
		if( sourceId == -1 ) {
			return false;
		}
		
		JoalSoundSystem.al.alGetSourcei( sourceId, AL.AL_SOURCE_STATE, sourceState );
				
		int error;
		// A failed query is only logged; the state check below still runs.
		if( (error = JoalSoundSystem.al.alGetError()) != 0 ) {
			Log.info( JoalSoundSystem.getErrorString( error ) );
		}
		
		// Paused, stopped and initial states all count as not playing.
		if( sourceState[0] == AL.AL_PLAYING ) {
			return true;
		}
		return false;
	}
	
	public void playIfNotPlaying() {
		if( sourceId == -1 ) {
			return;
		}
		
		if( !isPlaying() ) {
			playOnce();
		}
	}
	
	protected void finalize() throws Throwable {
		Log.info( "finalizing joalsound..." );
		if( sourceId != -1 && JoalSoundSystem.al != null ) {
			Log.info( "closing joalsound..." );
			stop();
			
			// The source is deleted before its buffer, since OpenAL refuses to delete a buffer
			// that is still attached to a source.
			int[] delSources = new int[1];
			delSources[0] = sourceId;
			JoalSoundSystem.al.alDeleteSources( 1, delSources );
			delSources[0] = bufferId;
			JoalSoundSystem.al.alDeleteBuffers( 1, delSources );
			
			JoalSoundSystem.al.alGetError();
			
			Log.info( "closed joalsound" );
		}
	}
	public float getPosition() {
		Log.error( "SoundJoal.getPosition() called - method has not been implemented" );
		return 0;
	}
	public float getDuration() {
		Log.error( "SoundJoal.getDuration() called - method has not been implemented" );
		return 0;
	}
}
