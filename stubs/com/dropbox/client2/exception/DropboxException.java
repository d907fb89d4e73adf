/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): the error
 * of every call of the API stand-in.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
