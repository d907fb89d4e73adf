/*
 * Records a sound note on page 1 with the viewer's sound tool and saves the document. It then uses
 * PDFBox to check that page 1 carries a Sound annotation with mu-law samples of the fake
 * microphone's wave, and taps the note to play it back. The setup feeds Robolectric's AudioRecord
 * shadow a square wave, gives every MediaPlayer a two-second duration and collects each created
 * player so playback can be checked. A second test drives SoundRecorder directly with a slow,
 * silent source and checks the length field in the written file's header.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.idle;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.tap;
import static com.seldetor.activity.ViewerDocument.tapOnPage;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import com.seldetor.util.sound.SoundRecorder;

import device.StartDevice;

/** A sound note recorded on a page of the test document, saved, and played back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageSoundTest {

	/** Where the note goes on page 1: an empty place. */
	private static final float[] NOTE = { 400, 300, 20, 20 };

	private File pdf;
	private ViewPageActivity viewer;
	/**
	 * Filled by the create listener set in setUp, one entry for each MediaPlayer the viewer
	 * creates; the last entry is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		pdf = ViewerDocument.write(new File(app.getCacheDir(), "Order Guide.pdf"), "http://localhost:1/submit");
		// The microphone hears a loud square wave; the player knows a sound of two seconds.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample count is kept across reads, so the wave continues where the previous
			// buffer ended.
			private int n;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Writes 16-bit samples low byte first, and the sign flips every 10 samples. For
				// example, samples 0 to 9 are 12000 and samples 10 to 19 are -12000, a period of
				// 20 samples. An odd last byte is left as it is.
				for (int i = 0; i + 1 < sizeInBytes; i += 2, n++) {
					short sample = (short) ((n / 10) % 2 == 0 ? 12000 : -12000);
					audioData[offsetInBytes + i] = (byte) sample;
					audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
				}
				// Reports the whole buffer as filled at once, so reads never wait.
				return sizeInBytes;
			}
		});
		// Every media source reports a duration of 2000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		viewer = ViewerDocument.open(app, pdf);
		// The note is placed by a tap on page 1, which needs the page drawn with its annotations
		// first.
		ViewerDocument.waitForPage(viewer, 0);
	}

	@Test
	public void soundNoteIsRecordedSavedAndPlayedBack() throws Exception {
		// "Snd" is the sound tool's label, found like any other shown text.
		tap("Snd");
		// before the first change: no backup
		tap("No");
		// The centre of NOTE, (410, 310) in PDF points, is where the note goes.
		tapOnPage(viewer, 0, NOTE);
		View strip = viewer.findViewById(R.id.soundController);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// two seconds of recording, then the strip's button ends it
		for (int i = 0; i < 20; i++) {
			// Each round moves the looper 100 ms and sleeps 20 ms of real time so the recording
			// thread can read the fake microphone; 20 rounds give two seconds of looper time.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// While recording runs, the strip's play button ends it.
		viewer.findViewById(R.id.playSound).performClick();
		idle();
		assertEquals(View.GONE, strip.getVisibility());
		// the action bar's done button ends the note
		viewer.findViewById(android.R.id.home).getRootView()
				.findViewById(viewer.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		idle();
		menu(viewer, R.id.menu_save);
		// Lets the save finish before the file is read.
		ViewerDocument.settle();

		try (PDDocument saved = Loader.loadPDF(pdf)) {
			PDAnnotation sound = null;
			// If more than one Sound annotation exists, the last one on page 1 is kept.
			for (PDAnnotation annotation : saved.getPage(0).getAnnotations())
				if ("Sound".equals(annotation.getSubtype()))
					sound = annotation;
			assertTrue("a sound note on page 1", sound != null);
			// The samples live in the annotation's /Sound stream, and /E names their encoding.
			COSStream stream = (COSStream) sound.getCOSObject().getDictionaryObject(COSName.getPDFName("Sound"));
			assertEquals("muLaw", stream.getNameAsString(COSName.E));
			byte[] samples = stream.createInputStream().readAllBytes();
			// More than 1000 bytes rules out an empty or nearly empty recording.
			assertTrue("recorded samples: " + samples.length, samples.length > 1000);
			// the square wave, not silence: mu-law codes of both signs
			assertTrue(samples[samples.length / 2] != samples[samples.length / 2 + 10]);
		}

		// a tap on the note shows the player; its button plays the recording
		tapOnPage(viewer, 0, NOTE);
		// Tapping the existing note opens the player strip instead of placing a new note.
		assertEquals(View.VISIBLE, strip.getVisibility());
		viewer.findViewById(R.id.playSound).performClick();
		// Waits on the newest player, the one this click started.
		waitFor("the sound playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
		TextView duration = (TextView) viewer.findViewById(R.id.soundDuration);
		// the time left of the two seconds
		assertTrue(duration.getText().toString(), duration.getText().toString().matches("00:0[0-2]"));
	}

	@Test
	public void endedRecordingHeaderCountsAllItsSamples() throws Exception {
		// a microphone that hears in real time: each read waits for its samples
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Each read parks for 50 ms and leaves the buffer as it is, so the data is silence
				// and the recorder gets about four reads in the 200 ms before endRecording.
				LockSupport.parkNanos(50_000_000L);
				return sizeInBytes;
			}
		});
		SoundRecorder recorder = new SoundRecorder();
		// 7 is the note id; getSoundPath(7) gives the file the recorder writes for it.
		recorder.beginRecording(7);
		Thread.sleep(200);
		recorder.endRecording();
		// Gives the recording thread time to write its last buffer and the header after
		// endRecording returns.
		Thread.sleep(200);
		byte[] wav = Files.readAllBytes(new File(SoundRecorder.getSoundPath(7)).toPath());
		assertTrue("recorded bytes: " + wav.length, wav.length > 44);
		// In a 44-byte WAV header, the little-endian int at offset 40 is the data length, so it
		// must equal the count of bytes after the header.
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
	}
}
