/*
 * Plays sounds as an Effect2 keyed to a looping clock. Start, stop and fade cues are stored per
 * whole time value; each update moves position by speed, wraps it by duration and, when the whole
 * part changes, fires the cues at the crossed values. Copies share every table with their source
 * but do not own the sounds, so only the source timeline stops them when collected.
 */
package com.dornetor.theatre3.o3.sound;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.VolumeFader;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.math.Matrix4;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoundTimeline implements Effect2 {

	/**
	 * Sound objects by name; the start and stop tables list names, and the cue table lists faders,
	 * all under Float time keys.
	 */
	public Hashtable sounds;
	private Hashtable startTimes;
	private Hashtable stopTimes;
	private Hashtable cueTimes;
	
	private float position = 0;
	private float speed = 1;
	private float duration = 0;
	
	private boolean playing = true;
	
	private boolean ownsSounds = true;
	
	public SoundTimeline() {
		sounds = new Hashtable();
		startTimes = new Hashtable();
		stopTimes = new Hashtable();
		cueTimes = new Hashtable();
		duration = 0;
	}
	
	public SoundTimeline(float d) {
		sounds = new Hashtable();
		startTimes = new Hashtable();
		stopTimes = new Hashtable();
		cueTimes = new Hashtable();
		duration = d;
	}
	
	/**
	 * Tables are shared, not copied, so cues fired or replaced by either timeline affect both.
	 */
	public SoundTimeline(SoundTimeline copy) {
		sounds = copy.sounds;
		startTimes = copy.startTimes;
		stopTimes = copy.stopTimes;
		cueTimes = copy.cueTimes;
		duration = copy.duration;
		position = copy.position;
		speed = copy.speed;
		playing = copy.playing;
		ownsSounds = false;
	}
	
	private void replaceEntry(float time, Object oldValue, Object newValue, Hashtable table) {
		// Only reached for a time whose list exists; an absent key would leave entries null.
		Float t = new Float(time);
		Vector entries = (Vector)table.get(t);
		entries.remove(oldValue);
		entries.add(newValue);
	}
	
	private void fireCuesAt(float time) {
		// Keys are boxed floats, so cues only fire if they were stored under the same whole-number
		// value that update passes in.
		Float t = new Float(time);
		Vector values;
		
		values = (Vector)startTimes.get(t);
		if(values != null)
			for(int i = 0; i < values.size(); i++) {
				Sound s = (Sound)sounds.get((String)values.elementAt(i));
				if(s != null)
					s.playOnce();
			}

		values = (Vector)stopTimes.get(t);
		if(values != null)
			for(int i = 0; i < values.size(); i++) {
				Sound s = (Sound)sounds.get((String)values.elementAt(i));
				if(s != null)
					s.disableLoop();
			}
		
		values = (Vector)cueTimes.get(t);
		if(values != null) {
			// iterate over a snapshot, the entries are replaced while firing
			Object[] faders = values.toArray();
			for(int i = 0; i < faders.length; i++) {
				VolumeFader s = (VolumeFader)faders[i];
				s.start();
				// Each fired fader is swapped for a fresh one with the same sound and duration, so
				// the cue can fire again on the next lap.
				replaceEntry(time, s, new VolumeFader(s.sound, s.fadeDuration), cueTimes);
			}
		}
	}
	
	public void stopAllSounds() {
		Enumeration i = sounds.elements();
		while(i.hasMoreElements())
			((Sound)(i.nextElement())).stop();
	}
	
	public void setAllVolumes(float volume) {
		Enumeration i = sounds.elements();
		while(i.hasMoreElements())
			((Sound)(i.nextElement())).setVolume(volume);
	}
	
	public void setSpeed(float s) {
		speed = s;
	}

	public void pause() {
		playing = false;
	}

	public void resume() {
		stopAllSounds();
		playing = true;
	}

	public void setPosition(float time) {
		position = time;
	}

	public boolean isPlaying() {
		return playing;
	}
	
	public void update(Matrix4 matrix) {
		if(playing)
			return;
		
		// advance the timeline by the amount we were told to
		float dt = speed;
		
		float lastPosition = position;
		// With duration 10, position 9.5 and speed 1, position becomes 10.5 and wraps to 0.5; a
		// duration of 0 leaves position unwrapped.
		position += dt;
		// wrap timeline if we have a length specified
		if(position < 0)
			position += duration;
		else if(position >= duration)
			position -= duration;
		
		// check for cues hit during this frame
		int lastCue = (int)lastPosition;
		int currentCue = (int)position;
		if(lastCue != currentCue) {
			// At speed 1 or less only the cue just left fires: moving from 2.7 to 3.2 fires cue 2.
			if(speed <= 1.0) {
				fireCuesAt(lastCue);
			} 
			else {
				// Faster steps fire every whole value crossed: moving from 2.5 to 5.5 fires cues
				// 2, 3 and 4.
				for(float cue = lastPosition; cue < position; cue++)
					fireCuesAt((int)cue);
			}
		}
	}

	public void reset() {
		
	}

	public void onRender(Renderer r, Matrix4 viewContext) {
		
	}

	public void onDraw(Renderer r, Matrix4 viewContext) {
		
	}
	
	public Effect2 copy() {
		return new SoundTimeline(this);
	}
	
	public Collider newState() {
		return new NullCollider();
	}
	
	public boolean isDynamic() {
		// Static, so EffectNode never refreshes its in-front flag for a timeline.
		return false;
	}
	
	/**
	 * Stops every sound when a timeline that is not a copy is collected, so no sound outlives it.
	 */
	protected void finalize() {
		if(ownsSounds)
			stopAllSounds();
	}

}
