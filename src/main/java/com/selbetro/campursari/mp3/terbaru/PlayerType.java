/*
 * STREAM is the only value, so every screen plays its tracks by streaming.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
