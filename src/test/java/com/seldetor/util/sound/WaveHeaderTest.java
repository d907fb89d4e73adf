/*
 * Checks the 44-byte WAV header WaveHeader writes for a mu-law recording. It also checks that
 * SoundRecorder sets the header's size fields once the samples are in the file.
 */
package com.seldetor.util.sound;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class WaveHeaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the four-character chunk id at offset.
     */
    private static String id(ByteBuffer b, int offset) {
        return new String(new byte[] { b.get(offset), b.get(offset + 1), b.get(offset + 2), b.get(offset + 3) });
    }

    @Test
    public void muLawHeaderIs44LittleEndianBytesDescribingTheRecording() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // As SoundRecorder.createULawHeader: mu-law (7), mono, 8000 Hz, 8 bits.
        new WaveHeader((short) 7, (short) 1, 8000, (short) 8, 1000).write(out);

        // WAV fields are little-endian, so the buffer is read in that order.
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, b.capacity());
        assertEquals("RIFF", id(b, 0));
        // The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
        // plus 1000 data bytes.
        assertEquals(36 + 1000, b.getInt(4));
        assertEquals("WAVE", id(b, 8));
        assertEquals("fmt ", id(b, 12));
        assertEquals(16, b.getInt(16));
        assertEquals(7, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        assertEquals(8000, b.getInt(28)); // bytes per second
        assertEquals(1, b.getShort(32)); // bytes per sample frame
        assertEquals(8, b.getShort(34));
        assertEquals("data", id(b, 36));
        assertEquals(1000, b.getInt(40));
    }

    @Test
    public void finishedRecordingGetsTheSizesOfItsData() throws IOException {
        // SoundRecorder writes the header with length 0, appends the samples, then patches the
        // sizes at offsets 4 and 40.
        File wav = folder.newFile("sound_1.wav");
        FileOutputStream out = new FileOutputStream(wav);
        // Length 0 as while recording; 250 zero bytes then follow as sample data.
        new SoundRecorder().createULawHeader(0).write(out);
        out.write(new byte[250]);
        out.close();

        new SoundRecorder().appendULawHeader(wav);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 250, b.capacity());
        // After patching, the RIFF size is 36 plus 250 and the data size is the 250 bytes after
        // the header, in a 294-byte file.
        assertEquals(36 + 250, b.getInt(4));
        assertEquals(250, b.getInt(40));
    }
}
