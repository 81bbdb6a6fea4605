/*
 * Builds implicit intents for dialing, mail, web pages and maps and starts them from the given
 * activity. Every helper except openUrl goes through startIfPossible, which swallows
 * ActivityNotFoundException, so those calls do nothing when no installed app matches.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens other apps for the contact screen's rows.
 */
public class IntentHelper {

	/**
	 * Opens the dialer with the number; nothing happens on a device without one.
	 */
	public static void dial(Activity activity, String phone) {
		// Uri.encode escapes characters such as '#' that would otherwise be read as URI syntax, so
		// the whole number reaches the dialer.
		startIfPossible(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
	}

	/**
	 * Opens a mail composer to the address with the subject and body.
	 */
	public static void email(Activity activity, String address, String subject, String body) {
		// ACTION_SENDTO with a mailto URI limits the choice to mail apps; the subject and body
		// travel as extras rather than in the URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startIfPossible(activity, intent);
	}

	/**
	 * Opens the URL; throws ActivityNotFoundException when no app can open it.
	 */
	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens a map at "latitude,longitude", marked with the label.
	 */
	public static void openMapCoordinates(Activity activity, String coordinates, String label) {
		// Spaces are removed, so "-7.5, 110.4" becomes "-7.5,110.4". The point is repeated in q so
		// that the map shows the label on a marker there.
		String point = coordinates.replace(" ", "");
		startIfPossible(activity, new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")")));
	}

	/**
	 * Opens a map searching for the address.
	 */
	public static void openMapAddress(Activity activity, String address, String label) {
		// The 0,0 coordinates tell the map app to search the q text instead of centring on a
		// point.
		startIfPossible(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	private static void startIfPossible(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app handles it on this device.
		}
	}
}
