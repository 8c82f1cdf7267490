package net.java.games.joal;

/** Stand-in for the old JOAL API (net.java.games.joal): the OpenAL context calls the sound system uses. */
public interface ALC {
	int ALC_NO_ERROR = 0;

	/** An opened output device. */
	class Device {
		Device() { }
	}

	/** A context on a device. */
	class Context {
		Context() { }
	}

	Device alcOpenDevice(String deviceName);
	void alcCloseDevice(Device device);
	Context alcCreateContext(Device device, int[] attributes);
	void alcMakeContextCurrent(Context context);
	void alcFreeCurrentContext();
	void alcDestroyContext(Context context);
	int alcGetError(Device device);
}
