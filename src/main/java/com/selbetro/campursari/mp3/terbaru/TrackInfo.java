/*
 * A plain holder of four public text fields, with no checks or methods.
 */
package com.selbetro.campursari.mp3.terbaru;

/**
 * The tags read from one track; a tag the track lacks is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
