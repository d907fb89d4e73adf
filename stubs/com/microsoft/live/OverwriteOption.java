/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * what an upload does when the name is taken: write over that file, or take a free name.
 */
package com.microsoft.live;

public enum OverwriteOption {
	Overwrite, Rename
}
