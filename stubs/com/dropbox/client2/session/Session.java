/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): a session
 * is linked to an account while it holds an access token.
 */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		DROPBOX
	}

	boolean isLinked();

	void unlink();
}
