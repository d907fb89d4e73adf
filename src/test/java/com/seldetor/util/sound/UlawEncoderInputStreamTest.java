/*
 * Feeds 16-bit PCM through UlawEncoderInputStream and compares the output with known mu-law bytes.
 * It reads everything at once, and again from a source that gives one byte per read.
 */
package com.seldetor.util.sound;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UlawEncoderInputStreamTest {

    /**
     * 16-bit little-endian PCM of the samples.
     */
    private static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first: 1000 is 0x03E8, so it becomes 0xE8 then 0x03.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    private static byte[] encodeAll(InputStream pcm, int bufferSize) throws IOException {
        UlawEncoderInputStream in = new UlawEncoderInputStream(pcm, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[bufferSize];
        int count;
        // Reads until -1, so the result holds every byte the encoder produced, one per input
        // sample.
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void knownSamplesGiveTheirG711MuLawBytes() throws IOException {
        byte[] ulaw = encodeAll(new ByteArrayInputStream(pcm(0, -1, 100, 1000, -1000, 32767, -32768)), 64);
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x7F, (byte) 0xF2, (byte) 0xCE, 0x4E, (byte) 0x80, 0x00 }, ulaw);
    }

    @Test
    public void samplesSplitAcrossReadsOfTheSourceAreEncodedWhole() throws IOException {
        // A source that hands out one byte per read, as a slow stream may.
        final byte[] bytes = pcm(1000, -1000, 100);
        InputStream trickle = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // With one source byte per read, each sample's two bytes arrive apart and the encoder must
        // join them, giving the same bytes the whole-buffer test gives for 1000, -1000 and 100.
        byte[] ulaw = encodeAll(trickle, 2);
        assertArrayEquals(new byte[] { (byte) 0xCE, 0x4E, (byte) 0xF2 }, ulaw);
    }
}
