/*
 * Handles each request on the IntentService worker thread. It copies the track named in the extras
 * to a public file, inserts that file into the media store with flags for the sound type, and
 * makes the inserted URI the default for that type. The outcome is a local broadcast whose action
 * is the class prefix plus the result word.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the storage's folder for
 * that kind of sound, adds it to the media store and makes it the default, then answers RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.selbetro.campursari.mp3.terbaru.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the insert returns a URI, so a thrown exception and a null insert
		// result both broadcast ERROR.
		String result = "ERROR";
		try {
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one flag is true for the three known types; any other type value leaves all
			// three false yet still copies into the ringtones folder.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track into the storage's folder for the kind of sound. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The file name is the text after the last slash of item.uri, or the whole uri when it has
		// none. Two tracks with the same last segment therefore write the same file.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory), item.uri.substring(item.uri.lastIndexOf('/') + 1));
		target.getParentFile().mkdirs();
		// Assets are opened under the folder extra when it is set, otherwise at the uri itself;
		// other items are streamed from the uri as a URL.
		InputStream in = item.isAsset()
				? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[16384];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return target;
	}
}
