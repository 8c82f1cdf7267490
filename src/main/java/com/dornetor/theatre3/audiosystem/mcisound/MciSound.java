package com.dornetor.theatre3.audiosystem.mcisound;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.StreamingSound;
import com.dornetor.theatre3.log.Log;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * Music streamed from a file through Java Sound, decoded on the fly (MP3 through the mp3spi
 * decoder on the class path) by its own thread into a SourceDataLine. SoundSystem.streamFromUrl
 * loads it by name for the Clip and JOAL systems. Without a sound device no line opens and the
 * sound stays silent; position and length still come from the stream.
 */
public class MciSound extends StreamingSound implements Runnable {
	private URL source = null;
	private float volume = 100;
	private float duration = 0;
	// Decoded frames handed to the line, and the frame rate that turns them into seconds.
	private long frames = 0;
	private float frameRate = 0;
	private boolean looping = false;
	private volatile Thread player = null;
	private SourceDataLine line = null;

	public MciSound(URL url) {
		super(url.toString());
		source = url;
		try {
			// The MP3 reader gives the length as a "duration" property (microseconds) only for a
			// file of known size; PCM files give it as frames. The file path's percent escapes are
			// decoded, while a plain space or "+" stays as it is.
			AudioFileFormat fileFormat = "file".equals(url.getProtocol())
					? AudioSystem.getAudioFileFormat(new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")))
					: AudioSystem.getAudioFileFormat(url);
			Map props = fileFormat.properties();
			if (props.get("duration") instanceof Long) {
				duration = ((Long) props.get("duration")).longValue() / 1000000f;
			} else if (fileFormat.getFrameLength() > 0) {
				duration = fileFormat.getFrameLength() / fileFormat.getFormat().getFrameRate();
			}
		} catch (Exception e) {
			Log.info("Could not read stream " + url + ": " + e);
		}
	}

	public Sound copy() {
		MciSound sound = new MciSound(source);
		sound.setVolume(volume);
		return sound;
	}

	/**
	 * false plays from the start, true from the current position.
	 */
	public void play(boolean fromPos) {
		start(fromPos, false);
	}

	public void loop(boolean fromPos) {
		start(fromPos, true);
	}

	private synchronized void start(boolean fromPos, boolean loop) {
		stop();
		looping = loop;
		if (!fromPos) {
			frames = 0;
		}
		player = new Thread(this, "MciSound " + url);
		player.setDaemon(true);
		player.start();
	}

	public synchronized void stop() {
		Thread t = player;
		player = null;
		if (t != null) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isPlaying() {
		return player != null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		try {
			do {
				if (!stream(self)) {
					break;
				}
				frames = 0;
			} while (looping && player == self);
		} catch (Exception e) {
			Log.info("NoShowStopper Sounderror:" + e);
		}
		if (player == self) {
			player = null;
		}
	}

	/**
	 * Plays the stream once from frames on. Returns true when it reached the end.
	 */
	private boolean stream(Thread self) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(source);
		AudioFormat base = in.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
				base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
		AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in);
		frameRate = pcm.getFrameRate();
		byte[] buffer = new byte[pcm.getFrameSize() * 4096];
		int read;
		try {
			try {
				line = AudioSystem.getSourceDataLine(pcm);
				line.open(pcm);
			} catch (Exception e) {
				Log.info("NoShowStopper Sounderror:" + e);
				line = null;
				return false;
			}
			// Resuming reads up to the position, since the MP3 decoder's skip drops the rest.
			for (long skip = frames * pcm.getFrameSize(); skip > 0 && (read = decoded.read(buffer, 0, (int) Math.min(buffer.length, skip))) > 0;) {
				skip -= read;
			}
			setVolume(volume);
			line.start();
			while (player == self && (read = decoded.read(buffer, 0, buffer.length)) > 0) {
				line.write(buffer, 0, read);
				frames += read / pcm.getFrameSize();
			}
			if (player == self) {
				line.drain();
			}
			line.stop();
			line.close();
			line = null;
			return player == self;
		} finally {
			if (line != null) {
				line.close();
				line = null;
			}
			decoded.close();
		}
	}

	/**
	 * Maps 0..100 onto the line's gain range, as ClipSound does. Without a line only the value is kept.
	 */
	public void setVolume(float percentage) {
		volume = Math.max(0, Math.min(100, percentage));
		SourceDataLine l = line;
		if (l != null && l.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gain = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
			gain.setValue(volume * (gain.getMaximum() - gain.getMinimum()) / 100f + gain.getMinimum());
		}
	}

	public float getVolume() {
		return volume;
	}

	public float getPosition() {
		return frameRate > 0 ? frames / frameRate : 0;
	}

	public float getDuration() {
		return duration;
	}
}
