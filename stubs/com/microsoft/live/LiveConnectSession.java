/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * a signed-in session and its access token.
 */
package com.microsoft.live;

public class LiveConnectSession {
	private final String accessToken;

	LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
