/*
 * Callbacks through which SoundController reports extraction, recording ticks, playback countdown
 * and completion.
 */
package com.seldetor.util.sound;

public interface SoundPlayerListenner {
	void onStartExtractSound();
	void onFinishExtractSound();
	void onRecording(String timmer, boolean playTick);
	void onPlaying(String timmer);
	void onCompleted(String timmer);
}
