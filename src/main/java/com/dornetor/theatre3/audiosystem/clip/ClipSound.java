/*
 * Plays one in-memory sound through a javax.sound Clip, with play, loop, stop and a volume on a
 * 0–100 scale. If the clip cannot be opened it stays null, and every playback, volume and timing
 * method then does nothing or returns a default. Volume maps linearly onto the master gain
 * control's range, shifted by an offset taken from SoundSystem.masterVolumeBias.
 */
package com.dornetor.theatre3.audiosystem.clip;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.log.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

public class ClipSound extends Sound {
	private Clip clip				= null;
	private byte[] data				= null;
	private AudioFormat format		= null;
	private FloatControl masterGain	= null;
	private FloatControl sampleRateControl = null;
	
	private float volume			= 100;
	private float volumeOffset		= 0;
	
	public ClipSound( AudioFormat audioFormat, byte[] soundData ) {
		data = soundData;
		format = audioFormat;
		clip = createClip();
		
		if( clip != null ) {
			try {
				// Gain is read before the offset is set, so volume holds the untouched level;
				// setVolume then reapplies it with the offset included.
				masterGain	= (FloatControl) clip.getControl( FloatControl.Type.MASTER_GAIN );
				volume		= getVolume();
				setVolumeOffset( SoundSystem.masterVolumeBias );
				setVolume( volume );
				
				sampleRateControl = (FloatControl) clip.getControl( FloatControl.Type.SAMPLE_RATE );
			} catch( Exception e ) {
			}
		}
	}
	
	public Clip createClip() {
		Clip clip = null;
		try {
			// On any failure the error is logged and null is returned, which the rest of the class
			// treats as a silent sound.
			clip = (Clip)AudioSystem.getLine( new DataLine.Info( Clip.class, format, data.length ) );
			clip.open( format, data, 0, data.length );
		} catch( Exception e ) {
			Log.info( "NoShowStopper Sounderror:" + e );
			clip = null;
		}
		return clip;
	}
	
	public Sound copy() {
		ClipSound sound = new ClipSound(format,data);
		sound.setVolume( getVolume() );
		
		return sound;
	}
	
	public void play( boolean fromPos ) {
		if( clip == null ) {
			return;
		}
		
		// With fromPos true, playback resumes where the clip last stopped.
		if( fromPos == false ) {
			clip.setFramePosition( 0 );
		}
		clip.start();
	}
	
	public void stop() {
		if( clip == null ) {
			return;
		}
		
		clip.stop();
		
		muted = false;
	}
	
	public void loop( boolean fromPos ) {
		if( clip == null ) {
			return;
		}
		if( fromPos == false ) {
			clip.setFramePosition( 0 );
		}
		
		muted = true;
		clip.loop( Clip.LOOP_CONTINUOUSLY );
	}
	
	public void setVolumeOffset( int volume ) {
		// A bias of 10 on a control spanning -80 to 6 gives 8.6.
		volumeOffset = ( volume * (masterGain.getMaximum()-masterGain.getMinimum()) / 100f );
	}
	
	public void setVolume( float volume ) {
		if( masterGain == null ) {
			return;
		}
		volume = clampVolume( volume + volumeOffset );
		float max	= masterGain.getMaximum();
		float min	= masterGain.getMinimum();
		// Volume 50 with no offset on that span gives 50*86/100-80 = -37.
		masterGain.setValue( (volume*(max-min)/100f) + min );
	}
	
	public float getVolume() {
		if( masterGain == null ) {
			return 100f;
		}
		float max	= masterGain.getMaximum();
		float min	= masterGain.getMinimum();
		// Inverts the setVolume mapping, so a gain of -37 reads back as 50.
		return clampVolume( ((masterGain.getValue()-min)/(max-min)*100) - volumeOffset );
	}
	
	private float clampVolume( float volume ) {
		if( volume < 0 ) {
			return 0;
		}
		if( volume > 100 ) {
			return 100;
		}
		return volume;
	}
	
	public boolean isPlaying() {
		if( clip == null ) {
			return false;
		}
		return clip.isRunning();
	}
	
	public void playIfNotPlaying() {
		if( clip == null )
			return;

		if( !isPlaying() ) {
			playOnce();
		}
	}
	
	protected void finalize() throws Throwable {
		if( clip == null ) {
			return;
		}
		
		stop();
		if( clip.isOpen() ) {
			clip.close();
		}
	}
	public float getPosition() {
		if( clip == null ) {
			return 0;
		}
		// 2,500,000 microseconds gives 2.5 seconds.
		return (float)clip.getMicrosecondPosition()/1000000;
	}
	public float getDuration() {
		if( clip == null ) {
			return 0;
		}
		return (float)clip.getMicrosecondLength()/1000000;
	}
}
