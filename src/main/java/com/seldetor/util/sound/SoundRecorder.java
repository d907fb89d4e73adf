package com.seldetor.util.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.seldetor.config.Global;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This singleton class records audio data from the input source
 * (here, the devices's microphone) and appends it to a WAV-format
 * file in the device storage.
 */
public class SoundRecorder {

	/**
	 * Bits per sample written into the WAV header, matching the 8-bit mu-law output.
	 */
	public static final int ENCODING = 8;
	public static final int CHANNEL = 1;
	public static final String FORMAT = "muLaw";
	public static final int DEFAULT_CHANNEL = 2;

	private static SoundRecorder instance;

	/**
	 * Created lazily; close() clears the instance.
	 */
	public static SoundRecorder getInstances() {
		if (instance == null) {
			instance = new SoundRecorder();
		}
		return instance;
	}

	public long soundId = -1;

	/**
	 * Constructor: marks recording as inactive, instantiates required members
	 */
	public SoundRecorder() {

        this.isListening = false;
        this.soundId = -1;
        this.outFile = null;
    }

    /**
     * Creates the sound directory as a side effect. The name is appended directly to
     * TEMPS_DIR_SOUND, so id 42 gives that prefix plus "sound_42.wav".
     */
    public static String getSoundPath(long soundId) {
        String fileName = "sound_" + soundId + ".wav";
        File dirFile = new File(Global.TEMPS_DIR_SOUND);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return Global.TEMPS_DIR_SOUND + fileName;
    }

    private File outFile;

    private Thread capThread;

    private void generateSoundPath() {
        outFile = new File(getSoundPath(soundId));
    }

    /**
     * Begins a recording session. Creates a WAV-format file in storage and writes the
     * header bytes.
     */
    public void beginRecording(final long soundId) {
        // Finishes the header of any previous file before outFile is replaced, because Capture
        // reads outFile.
        endRecording();
        this.soundId = soundId;
        isListening = true;
        generateSoundPath();
        capThread = new Thread(new Capture());
        capThread.start();
    }

    /**
     * Ends a recording session. Finalizes the WAV header and kills the thread
     * that is recording data.
     */
    public void endRecording() {
        // Clearing the flag makes the capture loop exit after its current read. Nulling outFile
        // makes a repeated call do nothing.
        isListening = false;
        if (capThread != null) {
            try {
                capThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capThread = null;
        }
        if (this.outFile != null) {
            try {
                this.appendULawHeader(this.outFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.outFile = null;
        }
    }


    /**
     * Recording is active?
     */
    private volatile boolean isListening;
    /**
     * Sample rate in Hz
     */
    public static int SAMPLERATE = 8000;

    public static final int DEFAULT_SAMPLERATE = 41001;

    /**
     * Tried in this order; the first rate the device accepts is used.
     */
    private static final int[] sampleRates = new int[]{8000, 11025, 22050, 44100};
    /**
     * Channel configuration: MONO vs STEREO
     */
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Sample encoding: 8 or 16 bit
     */
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * I/O stream for recording
     */
    private AudioRecord recordInstance;

    /**
     * Shutdown routine. Called during Activity exit from event handler.
     */
    public void close() {
        endRecording();
        if (recordInstance != null) {
            recordInstance.release();
            recordInstance = null;
        }
        instance = null;
    }

    /**
     * Return the minimum buffer size required for this recorder.
     *
     * @return int : the minimum buffer size
     */
    private int getMinBufferSize() {
        // Side effect: sets SAMPLERATE to the chosen rate, which createULawHeader later writes
        // into the header.
        for (int sampleRate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);

            if (AudioRecord.ERROR_BAD_VALUE != bufferSize && AudioRecord.ERROR != bufferSize) {
                SAMPLERATE = sampleRate;
                return bufferSize;
            }
        }
        return -1;
    }

    /**
     * recording thread
     */
    private class Capture implements Runnable {
        public void run() {
            /*
			 * at this time try and increase the priority
			 */
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			/*
			 * create new AudioRecord object to record data
			 */
            int bufferSize = getMinBufferSize();

            if (-1 != bufferSize) {
                bufferSize *= 2;
                // Once created, the AudioRecord is reused for later sessions.
                if (recordInstance == null) {
                    recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLERATE, channelConfig, audioEncoding, bufferSize);
                    if(recordInstance.getState() != AudioRecord.STATE_INITIALIZED){
                        recordInstance.release();
                        recordInstance = null;
                        outFile = null;
                        return;
                    }
                }
                final byte buf[] = new byte[bufferSize];
                final byte outBuf[] = new byte[bufferSize];
                // A new recording replaces any earlier file for the same id.
                if (outFile.exists()) {
                    outFile.delete();
                }
                FileOutputStream fout;
                try {
                    outFile.createNewFile();

                /*
                 * write WAV header to file
                 */
                     fout = new FileOutputStream(outFile);

					// Written with length 0. endRecording fills in the size fields later through
					// appendULawHeader.
					WaveHeader header = createULawHeader(0);
                    header.write(fout);
                } catch (Exception ex) {
                    // With outFile null, endRecording skips patching the header.
                    outFile = null;
                    return;
                }
				/*
				 * start recording
				 */
                recordInstance.startRecording();
				/*
				 * continuously write data to output file as the recording is in
				 * progress
				 */
                try {
                    while (isListening) {
                        recordInstance.read(buf, 0, buf.length);
                        // Each buffer of 16-bit PCM is encoded to mu-law through its own stream
                        // and appended.
                        UlawEncoderInputStream uLawIn = new UlawEncoderInputStream(
                                new ByteArrayInputStream(buf), 0);
						int count = 0;
						while ((count = uLawIn.read(outBuf)) != -1) {
							fout.write(outBuf, 0, count);
						}
                        uLawIn.close();
                    }

                } catch (IOException ioe) {
					/*
					 * dont do anything
					 */
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
				/*
				 * stop capture session
				 */
                recordInstance.stop();

                try {
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                outFile = null;
            }
        }
    };

    /**
     * Updates the size fields of the 44-byte WAV header already written
     * at the start of the file.
     *
     * @param f output file
     * @throws java.io.IOException
     */
    public void appendULawHeader(File f) throws IOException {
        try {
            // Offsets 4 and 40 hold the RIFF size and data size fields of the 44-byte header. WAV
            // stores these little-endian while RandomAccessFile.writeInt writes big-endian, hence
            // reverseBytes. For example, 0x1000 is written as bytes 00 10 00 00.
            int fileLen = (int) f.length();
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            /*
             * write RIFF chunk descriptor
             */
            raf.seek(4);
            int val = fileLen - 8;
            val = Integer.reverseBytes(val);
            raf.writeInt(val);
            /*
             * write the data chunk size
             */
            raf.seek(40);
            val = fileLen - 44;
            val = Integer.reverseBytes(val);
            raf.writeInt(val);

            raf.close();
        } catch (FileNotFoundException fnfe) {
            Log.e("Hertz", "Tried to append header to invalid file: " + fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            Log.e("Hertz", "IO Error during header append: " + ioe.getLocalizedMessage());
        }
    }

    /**
     * Returns a WAV header that is configured correctly to represent
     * the data in the recording file.
     *
     * @return WAV header based on current settings
     */
    public WaveHeader createULawHeader(int fileLen) {
        // Mono, SAMPLERATE as last chosen by getMinBufferSize, and 8 bits per sample.
        return new WaveHeader(formatConfig, (short) CHANNEL, SAMPLERATE, (short) ENCODING, fileLen);
    }

    /**
     * WAV format code 7 is mu-law, matching the encoder used in Capture.
     */
    public static final short formatConfig = (short) 7;
}
