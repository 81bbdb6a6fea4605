package com.selbetro.campursari.mp3.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * Plays the part of the system around the app under Robolectric: binds the screens to a running
 * AudioService and runs the services they start. Its media player knows every source as a short
 * track.
 */
final class AndroidHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();

	AndroidHost() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(AudioService.ACTION_START)));
	}

	/** Runs the services the app started, in order, and then what they post. */
	void runStartedServices() throws Exception {
		ShadowLooper.idleMainLooper();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else {
				IntentService started = (IntentService) Robolectric.buildService(service.asSubclass(Service.class), intent).create().get();
				Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(started, intent);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
