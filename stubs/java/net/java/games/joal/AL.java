package net.java.games.joal;

/** Stand-in for the old JOAL API (net.java.games.joal): the OpenAL calls and constants (real values) the sound system uses. */
public interface AL {
	int AL_FALSE = 0, AL_TRUE = 1, AL_PITCH = 0x1003, AL_POSITION = 0x1004, AL_VELOCITY = 0x1006, AL_LOOPING = 0x1007;
	int AL_BUFFER = 0x1009, AL_GAIN = 0x100A, AL_ORIENTATION = 0x100F, AL_SOURCE_STATE = 0x1010, AL_PLAYING = 0x1012;
	int AL_FORMAT_MONO8 = 0x1100, AL_FORMAT_MONO16 = 0x1101, AL_FORMAT_STEREO8 = 0x1102, AL_FORMAT_STEREO16 = 0x1103;
	int AL_INVALID_NAME = 0xA001, AL_INVALID_ENUM = 0xA002, AL_INVALID_VALUE = 0xA003, AL_INVALID_OPERATION = 0xA004, AL_OUT_OF_MEMORY = 0xA005;

	void alGenBuffers(int n, int[] buffers);
	void alDeleteBuffers(int n, int[] buffers);
	void alBufferData(int buffer, int format, byte[] data, int size, int frequency);
	void alGenSources(int n, int[] sources);
	void alDeleteSources(int n, int[] sources);
	void alSourcei(int source, int param, int value);
	void alSourcef(int source, int param, float value);
	void alSource3f(int source, int param, float v1, float v2, float v3);
	void alGetSourcei(int source, int param, int[] value);
	void alGetSourcef(int source, int param, float[] value);
	void alSourcePlay(int source);
	void alSourceStop(int source);
	void alSourceRewind(int source);
	void alListenerfv(int param, float[] values);
	int alGetError();
}
