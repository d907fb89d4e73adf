package com.seldetor.util.sound;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 44-byte header of a WAV file: a RIFF chunk descriptor, a 16-byte "fmt " chunk and the
 * head of the "data" chunk. All numbers are little-endian. SoundRecorder writes it with a data
 * length of 0 and later patches the sizes at offsets 4 and 40.
 */
public class WaveHeader {

    /**
     * Size of the header in bytes.
     */
    private static final int HEADER_LENGTH = 44;

    private final short format;
    private final short numChannels;
    private final int sampleRate;
    private final short bitsPerSample;
    private final int numBytes;

    /**
     * @param format        WAV format code, e.g. 1 for PCM or 7 for mu-law
     * @param numChannels   number of channels, 1 for mono
     * @param sampleRate    samples per second
     * @param bitsPerSample bits per sample of one channel
     * @param numBytes      length of the sound data that follows the header
     */
    public WaveHeader(short format, short numChannels, int sampleRate, short bitsPerSample, int numBytes) {
        this.format = format;
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.numBytes = numBytes;
    }

    /**
     * Writes the header to the stream.
     *
     * @return the number of bytes written, always HEADER_LENGTH
     */
    public int write(OutputStream out) throws IOException {
        int blockAlign = numChannels * bitsPerSample / 8;
        writeId(out, "RIFF");
        writeInt(out, 36 + numBytes);
        writeId(out, "WAVE");
        writeId(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, format);
        writeShort(out, numChannels);
        writeInt(out, sampleRate);
        writeInt(out, sampleRate * blockAlign);
        writeShort(out, (short) blockAlign);
        writeShort(out, bitsPerSample);
        writeId(out, "data");
        writeInt(out, numBytes);
        return HEADER_LENGTH;
    }

    private static void writeId(OutputStream out, String id) throws IOException {
        for (int i = 0; i < id.length(); i++) {
            out.write(id.charAt(i));
        }
    }

    private static void writeInt(OutputStream out, int val) throws IOException {
        out.write(val);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    private static void writeShort(OutputStream out, short val) throws IOException {
        out.write(val);
        out.write(val >> 8);
    }
}
