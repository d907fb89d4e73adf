/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * a call that could not be made.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}
}
