package com.seldetor.util.sound;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit little-endian PCM from another stream and returns it as 8-bit G.711 mu-law: one
 * output byte per input sample, -1 at the end of the input. A trailing odd byte is dropped.
 */
public class UlawEncoderInputStream extends InputStream {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private final InputStream in;
    private final int max;
    private byte[] pcmBuf = new byte[0];
    /**
     * Low byte of a sample whose high byte has not been read yet, or -1.
     */
    private int oddByte = -1;

    /**
     * @param in  16-bit little-endian PCM
     * @param max peak absolute sample value of the input; when above 0 the samples are scaled so
     *            that this peak becomes full scale. 0 encodes the samples as they are.
     */
    public UlawEncoderInputStream(InputStream in, int max) {
        this.in = in;
        this.max = max;
    }

    /**
     * Encodes one 16-bit sample to mu-law, e.g. 0 gives 0xFF, 32767 gives 0x80 and -32768 gives
     * 0x00.
     */
    static byte encode(int pcm, int max) {
        if (max > 0) {
            pcm = Math.max(-32768, Math.min(32767, pcm * 32767 / max));
        }
        int sign = 0;
        if (pcm < 0) {
            pcm = -pcm;
            sign = 0x80;
        }
        if (pcm > CLIP) {
            pcm = CLIP;
        }
        pcm += BIAS;
        // The exponent is the position of the highest set bit above bit 7.
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int need = length * 2;
        if (pcmBuf.length < need) {
            pcmBuf = new byte[need];
        }
        int have = 0;
        if (oddByte >= 0) {
            pcmBuf[have++] = (byte) oddByte;
            oddByte = -1;
        }
        while (have < 2) {
            int n = in.read(pcmBuf, have, need - have);
            if (n == -1) {
                return -1;
            }
            have += n;
        }
        int samples = have / 2;
        if ((have & 1) != 0) {
            oddByte = pcmBuf[have - 1] & 0xff;
        }
        for (int i = 0; i < samples; i++) {
            int pcm = (pcmBuf[2 * i] & 0xff) | (pcmBuf[2 * i + 1] << 8);
            buf[offset + i] = encode(pcm, max);
        }
        return samples;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
