package net.java.games.joal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the old JOAL API (net.java.games.joal): a silent OpenAL device. Any device name opens;
 * buffers and sources get ids, and a source keeps its gain, looping and state. A played source
 * reads as playing for as long as its buffer's sound would last (or until stopped, when looping).
 */
public class ALFactory {
	private static SilentDevice device;

	public static void initialize() { device = new SilentDevice(); }
	public static void deinitialize() { device = null; }
	public static AL getAL() { return device; }
	public static ALC getALC() { return device; }

	private static class SilentDevice implements AL, ALC {
		private static final int AL_INITIAL = 0x1011, AL_STOPPED = 0x1014;
		private int nextId = 1;
		private final Map<Integer, Long> bufferMillis = new HashMap<Integer, Long>();
		private final Map<Integer, Source> sources = new HashMap<Integer, Source>();

		private static class Source {
			float gain = 1;
			int buffer, state = AL_INITIAL;
			boolean looping;
			long endsAt;
		}

		public synchronized void alGenBuffers(int n, int[] buffers) {
			for (int i = 0; i < n; i++) bufferMillis.put(buffers[i] = nextId++, 0L);
		}
		public synchronized void alDeleteBuffers(int n, int[] buffers) {
			for (int i = 0; i < n; i++) bufferMillis.remove(buffers[i]);
		}
		public synchronized void alBufferData(int buffer, int format, byte[] data, int size, int frequency) {
			int bytesPerFrame = (format == AL_FORMAT_MONO8 ? 1 : format == AL_FORMAT_STEREO16 ? 4 : 2);
			bufferMillis.put(buffer, frequency > 0 ? size * 1000L / bytesPerFrame / frequency : 0);
		}
		public synchronized void alGenSources(int n, int[] ids) {
			for (int i = 0; i < n; i++) sources.put(ids[i] = nextId++, new Source());
		}
		public synchronized void alDeleteSources(int n, int[] ids) {
			for (int i = 0; i < n; i++) sources.remove(ids[i]);
		}
		public synchronized void alSourcei(int source, int param, int value) {
			Source s = sources.get(source);
			if (s == null) return;
			if (param == AL_LOOPING) s.looping = value == AL_TRUE;
			else if (param == AL_BUFFER) s.buffer = value;
		}
		public synchronized void alSourcef(int source, int param, float value) {
			Source s = sources.get(source);
			// Only gain is kept: AL_PITCH, which in OpenAL changes playback speed and so how long
			// a sound lasts, is ignored here.
			if (s != null && param == AL_GAIN) s.gain = value;
		}
		/**
		 * Ignored here, so source position and velocity have no effect, unlike OpenAL.
		 */
		public void alSource3f(int source, int param, float v1, float v2, float v3) { }
		public synchronized void alGetSourcei(int source, int param, int[] value) {
			Source s = sources.get(source);
			// Only AL_SOURCE_STATE is answered; OpenAL also reports other parameters, which here
			// leave value untouched.
			if (s == null || param != AL_SOURCE_STATE) return;
			if (s.state == AL_PLAYING && !s.looping && System.currentTimeMillis() >= s.endsAt) s.state = AL_STOPPED;
			value[0] = s.state;
		}
		public synchronized void alGetSourcef(int source, int param, float[] value) {
			Source s = sources.get(source);
			if (s != null && param == AL_GAIN) value[0] = s.gain;
		}
		public synchronized void alSourcePlay(int source) {
			Source s = sources.get(source);
			if (s == null) return;
			Long millis = bufferMillis.get(s.buffer);
			s.state = AL_PLAYING;
			s.endsAt = System.currentTimeMillis() + (millis == null ? 0 : millis);
		}
		public synchronized void alSourceStop(int source) {
			Source s = sources.get(source);
			if (s != null) s.state = AL_STOPPED;
		}
		public synchronized void alSourceRewind(int source) {
			Source s = sources.get(source);
			if (s != null) s.state = AL_INITIAL;
		}
		public void alListenerfv(int param, float[] values) { }
		/**
		 * Always 0 here, even for ids that OpenAL would reject with AL_INVALID_NAME.
		 */
		public int alGetError() { return 0; }

		public ALC.Device alcOpenDevice(String deviceName) { return new ALC.Device(); }
		public void alcCloseDevice(ALC.Device device) { }
		public ALC.Context alcCreateContext(ALC.Device device, int[] attributes) { return new ALC.Context(); }
		public void alcMakeContextCurrent(ALC.Context context) { }
		public void alcFreeCurrentContext() { }
		public void alcDestroyContext(ALC.Context context) { }
		public int alcGetError(ALC.Device device) { return ALC_NO_ERROR; }
	}
}
