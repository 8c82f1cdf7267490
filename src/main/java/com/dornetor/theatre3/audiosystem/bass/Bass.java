/*
 * Binds Java to a native audio library through JNI: the static initializer loads BassGlue, and
 * nearly every method is a native entry point that takes and returns int handles, flags and codes.
 * Results come back in three ways: as return values, in the public fields of the nested holder
 * classes, or through one-element arrays used as out-parameters. A few Java helpers sit on top of
 * the native methods. ToCString turns a path into a zero-terminated direct buffer, and the String
 * overloads of StreamCreateFile, SampleLoad and MusicLoad route through it.
 * BASS_ErrorGetDescription maps the current error code to text. All methods are static, and the
 * class has no fields.
 */
package com.dornetor.theatre3.audiosystem.bass;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Bass {
    static {
        System.loadLibrary("BassGlue");
    }

    /**
     * JNI resolves each native method against BassGlue by name and signature, so renaming one
     * here, or changing its parameters, needs a matching change in the native library.
     */
    public static native int SetConfig(int option, int value);

    public static native int GetConfig(int option);

    public static native int GetVersion();

    /**
     * BassSoundSystem.initDevice counts devices by calling this with 0, 1, 2 and so on until it
     * returns null, so callers take null as the end of the device list.
     */
    public static native String GetDeviceDescription(int devi);

    /**
     * Supplies the code that BASS_ErrorGetDescription translates; callers here read it right after
     * the call that failed.
     */
    public static native int ErrorGetCode();

    /**
     * BassSoundSystem calls this as Init(device, 44100, 256, 0, 0), trying devices from 1 upward
     * and device 0 last.
     */
    public static native boolean Init(int devi, int freq, int flags, int win, int dsguid);

    public static native boolean SetDevice(int devi);

    public static native int GetDevice();

    /**
     * onReset calls Stop first and then this.
     */
    public static native boolean Free();

    public static native boolean GetInfo(BASS_INFO info);

    public static native boolean Update();

    public static native float GetCPU();

    /**
     * onInit calls this once, right after initDevice has run.
     */
    public static native boolean Start();

    public static native boolean Stop();

    public static native boolean Pause();

    public static native boolean SetVolume(int volume);

    public static native int GetVolume();

    public static native boolean Set3DFactors(float distf, float rollf, float doppf);

    /**
     * Getters with array parameters use them as out-parameters: pass one-element arrays and read
     * index 0 afterwards, as BassStreamSound.getVolume does with ChannelGetAttributes.
     */
    public static native boolean Get3DFactors(float distf[], float rollf[], float doppf[]);

    public static native boolean Set3DPosition(BASS_3DVECTOR pos, BASS_3DVECTOR vel, BASS_3DVECTOR front, BASS_3DVECTOR top);

    public static native boolean Get3DPosition(BASS_3DVECTOR pos, BASS_3DVECTOR vel, BASS_3DVECTOR front, BASS_3DVECTOR top);

    public static native void Apply3D();

    public static native boolean SetEAXParameters(int env, float vol, float decay, float damp);

    public static native boolean GetEAXParameters(int env[], float vol[], float decay[], float damp[]);

    /**
     * mem says what file holds. When true, file holds the sound data itself, as loadFromBytes
     * passes it with data.length as length. When false, file holds a zero-terminated path built by
     * ToCString, as the String overloads below pass it. Callers in this code treat a returned
     * handle of 0 as failure.
     */
    public static native int MusicLoad(boolean mem, Buffer file, int offset, /*DWORD*/int length, int flags, int freq);

    public static native void MusicFree(int handle);

    public static native String MusicGetName(int handle);

    public static native int MusicGetLength(int handle, boolean playlen);

    public static native int MusicSetAttribute(int handle, int attrib, int value);

    public static native int MusicGetAttribute(int handle, int attrib);

    /**
     * Same mem and file convention as MusicLoad. BassSoundSystem passes its maxChannels of 16 as
     * max, the same count each BassSampleSound uses for its channel ring.
     */
    public static native int SampleLoad(boolean mem, Buffer file, int offset, int length, int max, int flags);

    public static native Buffer SampleCreate(int length, int freq, int chans, int max);

    public static native int SampleCreateDone();

    public static native void SampleFree(int handle);

    /**
     * Fills the public fields of info. BassSampleSound reads volume and length from it, and its
     * getDuration returns 0 when this returns false.
     */
    public static native boolean SampleGetInfo(int handle, BASS_SAMPLE info);

    /**
     * BassSampleSound.setVolume uses this as the write half of a read-modify-write: SampleGetInfo,
     * change volume, SampleSetInfo. The other fields are written back with the values just read.
     */
    public static native boolean SampleSetInfo(int handle, BASS_SAMPLE info);

    public static native int SampleGetChannel(int handle, boolean onlynew);

    /**
     * Takes the sample handle, not a channel handle; BassSampleSound.stop calls it.
     */
    public static native boolean SampleStop(int handle);

    //STREAM
    //BASS_STREAMCREATEFILE
    public static native int StreamCreateFile(boolean mem, Buffer file, int offset, int length, int flags);

    public static native void StreamFree(int handle);

    /**
     * Returns a long; BassStreamSound treats -1 as failure and converts any other value with
     * ChannelBytes2Seconds.
     */
    public static native long StreamGetLength(int handle);

    public static native String StreamGetTags(int handle, int tags);

    public static native int StreamGetFilePosition(int handle, int mode);

    //RECORD
    public static native String RecordGetDeviceDescription(int devi);

    public static native boolean RecordInit(int devi);

    public static native boolean RecordSetDevice(int devi);

    public static native int RecordGetDevice();

    public static native boolean RecordFree();

    public static native boolean RecordGetInfo(BASS_RECORDINFO info);

    public static native String RecordGetInputName(int input);

    public static native boolean RecordSetInput(int input, int settings);

    public static native int RecordGetInput(int input);

    //CHANNEL
    public static native float ChannelBytes2Seconds(int channel, long pos);

    public static native long ChannelSeconds2Bytes(int channel, float pos);

    public static native int ChannelGetDevice(int channel);

    /**
     * The two sound classes read this status differently: BassSampleSound needs exactly 1, while
     * BassStreamSound accepts any nonzero value.
     */
    public static native int ChannelIsActive(int channel);

    public static native boolean ChannelGetInfo(int channel, BASS_CHANNELINFO info);

    /**
     * Both loop methods read the current flags with ChannelGetInfo, OR in the value 4 and pass the
     * result here, so bits that were already set are kept.
     */
    public static native boolean ChannelSetFlags(int channel, int flags);

    public static native boolean ChannelPreBuf(int channel);

    /**
     * Both sound classes pass the negation of their own boolean as restart, so play(false)
     * requests a restart and play(true) does not.
     */
    public static native boolean ChannelPlay(int channel, boolean restart);

    public static native boolean ChannelStop(int channel);

    public static native boolean ChannelPause(int channel);

    /**
     * Callers here pass -1 for freq and -101 for pan along with the volume.
     */
    public static native boolean ChannelSetAttributes(int channel, int freq, int volume, int pan);

    public static native boolean ChannelGetAttributes(int channel, int freq[], int volume[], int pan[]);

    public static native boolean ChannelSlideAttributes(int channel, int freq, int volume, int pan, int time);

    public static native int ChannelIsSliding(int channel);

    public static native boolean ChannelSet3DAttributes(int channel, int mode, float min, float max, int iangle, int oangle, int outvol);

    public static native boolean ChannelGet3DAttributes(int channel, int mode[], float min[], float max[], int iangle[], int oangle[], int outvol[]);

    public static native boolean ChannelSet3DPosition(int channel, BASS_3DVECTOR pos, BASS_3DVECTOR orientation, BASS_3DVECTOR vel);

    public static native boolean ChannelGet3DPosition(int channel, BASS_3DVECTOR pos, BASS_3DVECTOR orient, BASS_3DVECTOR vel);

    public static native boolean ChannelSetPosition(int channel, long pos);

    /**
     * Both sound classes return -1.0 seconds when this returns -1.
     */
    public static native long ChannelGetPosition(int channel);

    public static native int ChannelGetLevel(int channel);

    public static native int ChannelGetData(int channel, Buffer buffer, int length);

    public static native boolean ChannelRemoveDSP(int channel, int dsp);

    public static native int ChannelSetFX(int channel, int type, int priority);

    public static native boolean ChannelRemoveFX(int channel, int fx);

    public static native boolean ChannelSetEAXMix(int channel, float mix);

    public static native boolean ChannelGetEAXMix(int channel, float mix[]);

    public static native boolean ChannelSetLink(int channel, int chan);

    public static native boolean ChannelRemoveLink(int channel, int chan);

    //FX
    public static native boolean FXSetParameters(int channel, Buffer buffer);

    public static native boolean FXGetParameters(int channel, Buffer buffer);

    /**
     * Encodes s as ISO-8859-1, so characters outside that set become '?', and appends a 0 byte;
     * "a.wav" becomes 6 bytes ending in 0. The buffer is direct so native code can address the
     * bytes. The final rewind leaves position 0 for whoever reads the buffer.
     */
    public static ByteBuffer ToCString(String s) {
        try {
            // A null s throws NullPointerException here. Every Java platform supports ISO-8859-1,
            // so the catch below is not expected to run, and null is returned only in that case.
            byte[] buffer = s.getBytes("ISO-8859-1");
            ByteBuffer cstring = ByteBuffer.allocateDirect(buffer.length + 1);
            cstring.rewind();
            cstring.put(buffer);
            cstring.put((byte) 0);
            cstring.rewind();
            return cstring;
        } catch (UnsupportedEncodingException e) {
        }

        return null;
    }

    public native static boolean ChannelSetSync(int channel, int type, long param, SyncProc proc, int user);

    public native static boolean ChannelRemoveSync(int channel, SyncProc proc);

    /**
     * These overloads pass mem=false with the path converted by ToCString, so a path with
     * characters outside ISO-8859-1 reaches native code with '?' in their place.
     */
    public static int StreamCreateFile(String file, int offset, int length, int flags) {
        return StreamCreateFile(false, ToCString(file), offset, length, flags);
    }

    public static int SampleLoad(String file, int offset, int length, int max, int flags) {
        return SampleLoad(false, ToCString(file), offset, length, max, flags);
    }

    public static int MusicLoad(String file, int offset, int length, int flags, int freq) {
        return MusicLoad(false, ToCString(file), offset, length, flags, freq);
    }

    /**
     * Maps the current ErrorGetCode value to readable text that includes the constant name. Codes
     * with no case, such as 10 to 13, 15 and 17, fall to "Unknown error". Callers here invoke it
     * right after the call that failed.
     */
    public static String BASS_ErrorGetDescription() {
        switch (ErrorGetCode()) {
            case 0:
                return "OK (BASS_OK)";
            case 1:
                return "Memory error (BASS_ERROR_MEM)";
            case 2:
                return "Can't open file (BASS_ERROR_FILEOPEN)";
            case 3:
                return "Can't find a free/valid driver (BASS_ERROR_DRIVER)";
            case 4:
                return "Sample buffer was lost (BASS_ERROR_BUFLOST)";
            case 5:
                return "Invalid handle (BASS_ERROR_HANDLE)";
            case 6:
                return "Unsupported sample format (BASS_ERROR_FORMAT)";
            case 7:
                return "Invalid playback position (BASS_ERROR_POSITION)";
            case 8:
                return "BASS_Init has not been successfully called (BASS_ERROR_INIT)";
            case 9:
                return "BASS_Start has not been successfully called (BASS_ERROR_START)";
            case 14:
                return "Already initialized/paused/done (BASS_ERROR_ALREADY)";
            case 16:
                return "Not paused (BASS_ERROR_NOPAUSE)";
            case 18:
                return "Can't get a free channel (BASS_ERROR_NOCHAN)";
            case 19:
                return "An illegal type was specified (BASS_ERROR_ILLTYPE)";
            case 20:
                return "An illegal parameter was specified (BASS_ERROR_ILLPARAM)";
            case 21:
                return "No 3D support (BASS_ERROR_NO3D)";
            case 22:
                return "No EAX support (BASS_ERROR_NOEAX)";
            case 23:
                return "Illegal device number (BASS_ERROR_DEVICE)";
            case 24:
                return "Not playing (BASS_ERROR_NOPLAY)";
            case 25:
                return "Illegal sample rate (BASS_ERROR_FREQ)";
            case 27:
                return "The stream is not a file stream (BASS_ERROR_NOTFILE)";
            case 29:
                return "No hardware voices available (BASS_ERROR_NOHW)";
            case 31:
                return "The MOD music has no sequence data (BASS_ERROR_EMPTY)";
            case 32:
                return "No internet connection could be opened (BASS_ERROR_NONET)";
            case 33:
                return "Couldn't create the file (BASS_ERROR_CREATE)";
            case 34:
                return "Effects are not available (BASS_ERROR_NOFX)";
            case 35:
                return "The channel is playing (BASS_ERROR_PLAYING)";
            case 37:
                return "Requested data is not available (BASS_ERROR_NOTAVAIL)";
            case 38:
                return "The channel is a decoding channel (BASS_ERROR_DECODE)";
            case 39:
                return "A sufficient DirectX version is not installed (BASS_ERROR_DX)";
            case 40:
                return "Connection timedout (BASS_ERROR_TIMEOUT)";
            case 41:
                return "Unsupported file format (BASS_ERROR_FILEFORM)";
            case 42:
                return "Unavailable speaker (BASS_ERROR_SPEAKER)";
            default:
                return "Unknown error";
        }
    }

    /**
     * The caller creates this holder empty and passes it to GetInfo; like the other holder
     * classes, it has no behavior of its own.
     */
    public static class BASS_INFO {
        public int size;
        public int flags;
        public int hwsize;
        public int hwfree;
        public int freesam;
        public int free3d;
        public int minrate;
        public int maxrate;
        public boolean eax;
        public int minbuf;
        public int dsver;
        public int latency;
        public int initflags;
        public int speakers;
        public String driver;
    }

    public static class BASS_RECORDINFO {
        public int size;
        public int flags;
        public int formats;
        public int inputs;
        public boolean singlein;
        public String driver;
    }


    /**
     * BassSampleSound reads volume and length from this after SampleGetInfo, and writes volume
     * back through SampleSetInfo.
     */
    public static class BASS_SAMPLE {
        public int freq;
        public int volume;
        public int pan;
        public int flags;
        public int length;
        public int max;
        public int origres;
        public int mode3d;
        public float mindist;
        public float maxdist;
        public int iangle;
        public int oangle;
        public int outvol;
        public int vam;
        public int priority;
    }

    /**
     * The loop methods of both sound classes use its flags field.
     */
    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
    }

    /**
     * Passed as the vector arguments of Set3DPosition, Get3DPosition and their per-channel
     * versions.
     */
    public static class BASS_3DVECTOR {
        public float x;
        public float y;
        public float z;
    }

    /**
     * The FX parameter classes are plain field holders; FXSetParameters and FXGetParameters take a
     * Buffer rather than one of these types.
     */
    public static class BASS_FXCHORUS {
        public float fWetDryMix;
        public float fDepth;
        public float fFeedback;
        public float fFrequency;
        public int lWaveform;
        public float fDelay;
        public int lPhase;
    }

    public static class BASS_FXCOMPRESSOR {
        public float fGain;
        public float fAttack;
        public float fRelease;
        public float fThreshold;
        public float fRatio;
        public float fPredelay;
    }

    public static class BASS_FXDISTORTION {
        public float fGain;
        public float fEdge;
        public float fPostEQCenterFrequency;
        public float fPostEQBandwidth;
        public float fPreLowpassCutoff;
    }

    public static class BASS_FXECHO {
        public float fWetDryMix;
        public float fFeedback;
        public float fLeftDelay;
        public float fRightDelay;
        public boolean lPanDelay;
    }

    public static class BASS_FXFLANGER {
        public float fWetDryMix;
        public float fDepth;
        public float fFeedback;
        public float fFrequency;
        public int lWaveform;
        public float fDelay;
        public int lPhase;
    }

    public static class BASS_FXGARGLE {
        public int dwRateHz;                // Rate of modulation in hz
        public int dwWaveShape;             // Waveshape of modulation
    }

    public static class BASS_FXI3DL2REVERB {
        public int lRoom;                   // room effect level (at mid frequencies)
        public int lRoomHF;                 // relative room effect level at high frequencies
        public float flRoomRolloffFactor;   // roll-off factor for room effect
        public float flDecayTime;           // reverberation decay time at mid frequencies
        public float flDecayHFRatio;        // high-frequency to mid-frequency decay time ratio
        public int lReflections;            // early reflections level relative to room effect
        public float flReflectionsDelay;    // initial reflection delay time
        public int lReverb;                 // late reverberation level relative to room effect
        public float flReverbDelay;         // late reverberation delay time relative to initial reflection
        public float flDiffusion;           // reverberation diffusion (echo density)
        public float flDensity;             // reverberation density (modal density)
        public float flHFReference;         // reference high frequency
    }

    public static class BASS_FXPARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    public static class BASS_FXREVERB {
        public float fInGain;
        public float fReverbMix;
        public float fReverbTime;
        public float fHighFreqRTRatio;
    }

    //////////////////// Callback interfaces ////////////////////

    //STREAMPROC
    public interface StreamProc {
    }

    ;

    //STREAMFILEPROC
    public interface StreamFileProc {
    }

    ;

    //SYNCPROC
    public interface SyncProc {
    }

    ;

    //DOWNLOADPROC
    public interface DownloadProc {
    }

    ;
}
