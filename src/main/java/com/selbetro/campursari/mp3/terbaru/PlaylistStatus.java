/*
 * Names each stage of loading, expanding and saving a playlist, with separate error and cancelled
 * values for each of the three.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * Where a PlaylistManager stands with its playlist. The names are stored and broadcast as text.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
