/*
 * Coordinates sound annotations: one shared controller tracks a status, drives a MediaPlayer for
 * playback, hands capture to the SoundRecorder singleton and reports progress to a single listener
 * through Handler timers. Playback needs setSoundInformation first. playSound then extracts or
 * converts the file on a worker thread and, back on the UI thread, calls startSound only if the
 * status is PLAYING by then. Recording goes through setAction, which restarts the recorder and a
 * half-second timer. Both timers share currentTime and the Handler, and release tears everything
 * down and drops the instance.
 */
package com.seldetor.util.sound;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.model.annotation.SoundAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SoundController {

    public enum SoundStatus {
        NONE, STOP, PLAYING, RECORDING
    }

    public enum SoundAction {
        ANNOT_SAVE, ANNOT_REMOVE, ANNOT_CANCEL, ANNOT_ADD, ANNOT_EDIT, RECORD_SOUND, STOP_RECORD;
    }

    /**
     * Text sent to the listener when no time applies: after a stop, on completion and on a failed
     * start.
     */
    public static final String TIME_EMPTY = "--:--";

    private static SoundController instance = null;

    /**
     * The one receiver of callbacks; playSound and RECORD_SOUND replace it, and a STOP status
     * clears it.
     */
    private SoundPlayerListenner listenner;


    /**
     * Only setStatus and release write it; callers set PLAYING or RECORDING, and playSound reads
     * it to decide whether to start.
     */
    private SoundStatus status = SoundStatus.NONE;


    private Runnable recordRunnable;

    /**
     * Lazy and not thread-guarded; the first call constructs the Handler below, so it must come
     * from a thread with a Looper, usually the UI thread.
     */
    public static SoundController getInstance() {
        if (instance == null) {
            instance = new SoundController();
        }
        return instance;
    }

    private MediaPlayer mediaPlayer;

    public SoundController() {

    }

    private int soundDuration = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so both timers'
     * callbacks run on that thread.
     */
    private Handler timeHandler = new Handler();
    /**
     * Elapsed milliseconds, shared by the recording and playback timers; each timer resets it to 0
     * when it starts.
     */
    private int currentTime = 0;
    private Runnable runnable;


    /**
     * STOP halts playback and its timer, sends TIME_EMPTY, then drops the listener so a later
     * completion callback reaches no one; other values only record the state.
     */
    public void setStatus(SoundStatus status) {
        this.status = status;
        switch (status) {
            case STOP:
                stopSound();
                if (listenner != null) {
                    listenner.onPlaying(TIME_EMPTY);
                    listenner = null;
                }
                break;
            default:
                break;
        }
    }

    public SoundStatus getStatus() {
        return status;
    }

    public boolean isActive() {
        return status != null && (status.equals(SoundStatus.RECORDING) || status.equals(SoundStatus.PLAYING));
    }

    /**
     * Maps UI actions onto the recorder and the activity's sound view; ANNOT_ADD and ANNOT_EDIT
     * fall to default and do nothing. Only RECORD_SOUND uses annot and listenner.
     */
    public void setAction(SoundAction soundAction, ViewPageActivity activity, BaseAnnotation annot, SoundPlayerListenner listenner) {

        switch (soundAction) {
            case ANNOT_SAVE:
                // While playing or recording, the view is left as it is.
                if (!status.equals(SoundStatus.PLAYING) && !status.equals(SoundStatus.RECORDING)) {
                    activity.setupSoundView(SoundStatus.NONE);
                }
                break;
            case ANNOT_REMOVE:
                if (status.equals(SoundStatus.PLAYING)) {
                    stopSound();
                }
                activity.setupSoundView(SoundStatus.NONE);

                break;
            case ANNOT_CANCEL:
                // Cancel during playback does nothing; during recording it also ends the capture
                // and its timer.
                if (!status.equals(SoundStatus.PLAYING)) {
                    if (status.equals(SoundStatus.RECORDING)) {
                        activity.setupSoundView(SoundStatus.NONE);
                        SoundRecorder.getInstances().endRecording();
                        stopRecordingTimer();
                    } else {
                        activity.setupSoundView(SoundStatus.NONE);
                    }
                }
                break;
            case RECORD_SOUND:
                // Ending first closes any running capture and its timer, so a second RECORD_SOUND
                // replaces the running timer instead of adding one.
                SoundRecorder.getInstances().endRecording();
                stopRecordingTimer();
                SoundRecorder.getInstances().beginRecording(annot.getId());
                this.listenner = listenner;
                checkRecordingTimer();
                break;
            case STOP_RECORD:
                SoundRecorder.getInstances().endRecording();
                stopRecordingTimer();
                break;
            default:
                break;
        }
    }

    private String soundPath;
    private int soundStreamNum;
    private int soundStreamGen;
    private int soundSampleRate;
    private int soundChannel;

    /**
     * Must run before playSound: it fixes the file path, keyed by annotation id, and the stream
     * numbers and format used to extract or convert that file.
     */
    public void setSoundInformation(SoundAnnotation soundAnnot) {
        this.soundPath = SoundRecorder.getSoundPath(soundAnnot.getId());
        this.soundStreamNum = soundAnnot.getSoundStreamNum();
        this.soundStreamGen = soundAnnot.getSoundStreamGen();
        this.soundSampleRate = soundAnnot.getSoundSampleRate();
        this.soundChannel = soundAnnot.getSoundChannel();
    }

    /**
     * Creates the player once and keeps it between plays; its prepared callback starts the
     * countdown timer and its completion callback reports TIME_EMPTY.
     */
    private void initSoundPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    checkVideoStatus();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listenner != null) {
                        listenner.onCompleted(TIME_EMPTY);
                    }
                }
            });
        }
    }

    /**
     * Extraction and conversion run off the UI thread; the listener hears onStartExtractSound and
     * onFinishExtractSound around them, both on the UI thread.
     */
    public void playSound(final Activity activity, final SoundPlayerListenner listenner) {
        this.listenner = listenner;
        initSoundPlayer();
        // Returns the player to Idle and clears a running countdown before new work begins.
        stopSound();

        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SoundController.this.listenner != null) {
                            SoundController.this.listenner.onStartExtractSound();
                        }
                    }
                });
                File soundFile = new File(soundPath);

                // A file already on disk, from an earlier extraction or recording, is reused as
                // is.
                if (!soundFile.exists()) {
                    Document.getInstance().extractSoundStream(soundStreamNum, soundStreamGen, soundPath);
                }
                // If the player rejects the file, it is converted to MP3 at the same path.
                if (!checkSoundIsValid()) {
                    Document.getInstance().converSoundToMP3(soundPath, soundChannel, soundSampleRate);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SoundController.this.listenner != null) {
                            SoundController.this.listenner.onFinishExtractSound();
                        }
                        // Status is read only here, so a STOP set during extraction prevents
                        // playback.
                        if (getStatus().equals(SoundStatus.PLAYING)) {
                            startSound();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Returns true when setDataSource accepts the path. The reset afterwards puts the player back
     * in Idle so startSound can set the source again. Synchronized with startSound and stopSound,
     * because it runs on the background thread while those run on the UI thread.
     */
    public synchronized boolean checkSoundIsValid() {
        // After release there is no player, and nothing is started.
        if (mediaPlayer == null) {
            return true;
        }
        try {
            mediaPlayer.setDataSource(soundPath);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects the player in Idle. prepare() is synchronous, and failures are printed and end the
     * playback as a completion does.
     */
    public synchronized void startSound() {

        try {
            Log.i("media", "Start play sound ");
            mediaPlayer.setDataSource(soundPath);
            mediaPlayer.prepare();

            mediaPlayer.start();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            endFailedSound();
        } catch (SecurityException e) {
            e.printStackTrace();
            endFailedSound();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            endFailedSound();
        } catch (IOException e) {
            e.printStackTrace();
            endFailedSound();
        }

    }

    /**
     * Tells the listener as onCompletion would, so the strip leaves the playing state.
     */
    private void endFailedSound() {
        if (listenner != null) {
            listenner.onCompleted(TIME_EMPTY);
        } else {
            setStatus(SoundStatus.STOP);
        }
    }

    /**
     * Works before any player exists; reset leaves it in Idle, ready for the next setDataSource.
     */
    public synchronized void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        removeVideoTimer();
    }

    /**
     * Reports every 500 ms, with playTick true on whole seconds: ticks at 0, 500 and 1000 send
     * "00:00" true, "00:00" false and "00:01" true. The runnable reposts itself until
     * stopRecordingTimer removes it.
     */
    private void checkRecordingTimer() {
        currentTime = 0;
        recordRunnable = new Runnable() {
            @Override
            public void run() {
                if (listenner != null) {
                    listenner.onRecording(getTimeFormat(currentTime), currentTime % 1000 == 0);
                }
                currentTime += 500;

                timeHandler.postDelayed(this, 500);
            }
        };
        timeHandler.post(recordRunnable);
    }

    private void stopRecordingTimer() {
        if (recordRunnable != null) {
            try {
                timeHandler.removeCallbacks(recordRunnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs from the prepared callback: sends the full length, then counts down once per second.
     * The first run is posted without delay, so it follows at once: for 65000 ms the listener sees
     * "01:05", then "01:04", then one second less each second, until removeVideoTimer.
     */
    private void checkVideoStatus() {
        soundDuration = mediaPlayer.getDuration();
        currentTime = 0;
        if (listenner != null) {
            listenner.onPlaying(getTimeFormat(soundDuration));
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                currentTime += 1000;
                try {
                    if (listenner != null)
                        listenner.onPlaying(getTimeFormat(soundDuration - currentTime));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                timeHandler.postDelayed(this, 1000);
            }
        };
        timeHandler.post(runnable);

    }

    private void removeVideoTimer() {
        if (runnable != null) {
            try {
                timeHandler.removeCallbacks(runnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Truncates to whole seconds and does not wrap minutes into hours: 65000 gives "01:05" and
     * 3725000 gives "62:05".
     */
    private String getTimeFormat(int ms) {
        int minuites = ms / 1000 / 60;
        int seconds = ms / 1000 % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", minuites, seconds);
    }

    /**
     * Ends any recording, stops both timers and playback, releases the player and drops the
     * singleton.
     */
    public synchronized void release() {
        // The recorder is closed first, which ends any capture and drops its singleton.
        SoundRecorder.getInstances().close();
        stopRecordingTimer();
        stopSound();
        status = SoundStatus.NONE;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The next getInstance builds a fresh controller with a new Handler, and initSoundPlayer
        // creates a new player.
        instance = null;
    }
}
