/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * a failed sign-in.
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {
	public LiveAuthException(String message) {
		super(message);
	}
}
