/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * the state of a sign-in.
 */
package com.microsoft.live;

public enum LiveStatus {
	CONNECTED, NOT_CONNECTED
}
