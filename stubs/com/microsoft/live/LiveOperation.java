/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * one call and its JSON result (an object with "error" when the call failed). An upload started
 * with uploadAsync has its result when it completed; cancel() stops it.
 */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
	private volatile JSONObject result;
	private volatile Thread worker;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	void setResult(JSONObject result) {
		this.result = result;
	}

	void setWorker(Thread worker) {
		this.worker = worker;
	}

	public JSONObject getResult() {
		return result;
	}

	public void cancel() {
		Thread thread = worker;
		if (thread != null)
			thread.interrupt();
	}
}
