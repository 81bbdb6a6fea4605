/*
 * Runs every job of each of the six audio screens in Robolectric, with one run per parameter row
 * naming the screen's activity class and the folder of its playlist assets. setUp builds the lists
 * of expected titles, types, files and descriptions from the screen's string arrays, then opens
 * the screen through RootScreen. Each test works through views, the track context menu or the
 * options menu. After each step it calls host.runStartedServices, so that the service has handled
 * the step before the test reads host.audioService. tearDown closes every screen before the host.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Each job of the six audio screens, through the screen as the user reaches it from the root screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

	/**
	 * The name pattern labels each run with the screen's simple class name, so a failure shows
	 * which screen broke.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row holds the simple activity name and a playlist subfolder; the constructor joins
		// them, so the first row gives the folder "Audio217084/playlist_1".
		return Arrays.asList(new Object[][] { { "Audio217084", "playlist_1" }, { "Audio217085", "playlist_2" },
				{ "Audio217087", "playlist_3" }, { "Audio217089", "playlist_4" },
				{ "Audio217091", "playlist_5" }, { "Audio217099", "playlist_6" } });
	}

	/**
	 * Prefix for every resource looked up by name, such as the arrays named name +
	 * "_track_titles".
	 */
	private final String name;
	/**
	 * Resolved by reflection in the constructor, so a row whose class is not in this package fails
	 * the run before any test starts.
	 */
	private final Class<? extends Activity> screenClass;
	/** The titles the list shows: the track arrays, with the expandable entry's tracks in its place. */
	private final List<String> titles = new ArrayList<String>();
	/**
	 * Parallel to titles, files and descriptions: index i of all four lists describes list row i.
	 * indexOf searches this list.
	 */
	private final List<String> types = new ArrayList<String>();
	private final List<String> files = new ArrayList<String>();
	private final List<String> descriptions = new ArrayList<String>();

	/**
	 * Asset path prefix for the screen's files, used to open a track's asset descriptor.
	 */
	private final String folder;

	/**
	 * Class.forName yields Class<?>, so the cast to an Activity subclass is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public AudioScreenTest(String name, String playlist) throws Exception {
		this.name = name;
		folder = name + "/" + playlist;
		// Joins the test's own package to the simple name, so each row's name must be a class in
		// this package.
		screenClass = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
	}

	/**
	 * Finds a string-array resource by building its name at run time. An unknown name makes
	 * getIdentifier return 0, and getStringArray then throws. It reads host, so it only works once
	 * setUp has created host.
	 */
	private String[] array(String suffix) {
		return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(name + suffix, "array", host.app.getPackageName()));
	}

	/**
	 * The screen's title string, which open passes to RootScreen.open together with the class.
	 */
	private String title() {
		return host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName()));
	}

	private Activity open() {
		return RootScreen.open(screenClass, title());
	}

	/**
	 * Gives the first list row of that type, or -1 if there is none. Tests that use it rely on
	 * every screen having such a track.
	 */
	private int indexOf(String type) {
		return types.indexOf(type);
	}

	/**
	 * Created fresh in each setUp and closed in tearDown.
	 */
	private AndroidHost host;
	/**
	 * Reassigned whenever a test reopens, relaunches or recreates the screen, so helpers always
	 * act on the current activity.
	 */
	private Activity screen;

	/** The user's answer on the system's write-settings screen. */
	private void allowWriteSettings(int mode) {
		// Sets the app-op mode for this process's uid and package, which is what a check of the
		// write-settings permission consults.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		host = new AndroidHost();
		// Starts denied, so the set-as-sound tests meet the permission prompt first unless they
		// allow it themselves.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		// The other arrays are indexed with the same i, so each must be at least as long as the
		// titles array.
		String[] arrayTitles = array("_track_titles");
		for (int i = 0; i < arrayTitles.length; i++) {
			String type = array("_track_types")[i];
			// A "playlist" entry becomes two rows, so every later list index is one past its array
			// index. For example, if array entry 1 of three is the playlist, the lists hold four
			// rows and array entry 2 sits at row 3.
			if (type.equals("playlist")) {
				// The tracks of the stand-in server's tembang.m3u.
				titles.addAll(Arrays.asList("Tembang Satu", "Tembang Dua"));
				types.addAll(Arrays.asList("remote", "remote"));
				files.addAll(Arrays.asList("http://127.0.0.1:8765/tembang_1.wav", "http://127.0.0.1:8765/tembang_2.wav"));
				// Both expanded rows carry the playlist entry's description.
				descriptions.addAll(Arrays.asList(array("_track_descriptions")[i], array("_track_descriptions")[i]));
			} else {
				titles.add(arrayTitles[i]);
				types.add(type);
				files.add(array("_track_files")[i]);
				descriptions.add(array("_track_descriptions")[i]);
			}
		}
		// Runs only after the expected lists are filled. Running the started services next lets
		// tests read host.audioService right away.
		screen = open();
		host.runStartedServices();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private String row(int position) {
		View row = list().findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.track_row_state)).getText() + "|" + ((TextView) row.findViewById(R.id.track_row_title)).getText();
	}

	/**
	 * Each click is followed by running started services, so the service has handled the resulting
	 * intent before any assert.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runStartedServices();
	}

	/**
	 * Measures with zero specs, which means unspecified, then lays out in a 480 by 800 box so the
	 * recycler binds view holders. Only rows that fit get a holder.
	 */
	private void layOut() {
		list().measure(0, 0);
		list().layout(0, 0, 480, 800);
	}

	/** Long-presses a track and picks the context-menu entry with that title. */
	private void contextMenu(int position, int title) throws Exception {
		// Lays out first so the position has a view holder to long-press.
		layOut();
		assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
		// Idles the main looper so the dialog that the long press posts is created before it is
		// fetched.
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Matches an entry by its shown text against the string resource, so entries are found
			// by label and not by position.
			if (entries.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
				entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
				host.runStartedServices();
						return;
			}
		}
		// Reached when the menu has no entry with that label.
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/** Waits for the track-info dialog that a fetch in the background opens. */
	private View trackInfo() throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about five seconds in all, because the fetch
		// runs off the main thread. Each pass idles the main looper so the posted result can show
		// the dialog.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Identifies the track-info dialog by its title_text view, because the latest dialog
			// can still be the context menu.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				// The scrollview is the root that text() reads the info fields from.
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info");
	}

	/** The user's answer to the system's storage permission request, delivered as the system does. */
	private void answerStorageRequest(boolean granted) throws Exception {
		// Grants before the result arrives, so a permission check in the screen's handler sees the
		// grant.
		if (granted) {
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Builds a result intent carrying the same permission-names and results extras that the
		// platform's permission dialog returns.
		Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Calls Activity's hidden dispatchActivityResult with the "@android:requestPermissions:"
		// target, which Activity routes to onRequestPermissionsResult. It reuses the last
		// request's code, so the screen must have asked first, or getLastRequestedPermission gives
		// null.
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"),
				ClassParameter.from(int.class, shadowOf(screen).getLastRequestedPermission().requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
				ClassParameter.from(String.class, "answer"));
		host.runStartedServices();
	}

	/**
	 * Runs both create and prepare on a fresh menu, so checked states set while preparing the menu
	 * are visible.
	 */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@After
	public void tearDown() {
		// Closes the screens before the host they run in.
		RootScreen.closeAll();
		host.close();
	}

	@Test
	public void opensFromTheRootAndListsItsTracks() {
		// The count equals the expanded titles, so this also checks that a playlist entry was
		// expanded into its tracks.
		assertEquals(titles.size(), list().getAdapter().getItemCount());
		layOut();
		for (int i = 0; i < titles.size(); i++) {
			// No row is marked before anything has played.
			assertEquals("|" + titles.get(i), row(i));
		}
	}

	@Test
	public void playPauseNextPreviousAndSeek() throws Exception {
		// Play with no track chosen starts the first row.
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles.get(0), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals(titles.get(1), host.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles.get(0), host.audioService.getCurrentItem().title);

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Play resumes the paused track where it was sought to.
		host.audioService.seekTo(30000);
		click(R.id.play);
		// Uses at least, not equals, because playback may move the position on after the resume.
		assertTrue(host.audioService.getCurrentPosition() >= 30000);
	}

	@Test
	public void seekBarDragSeeksTheTrack() throws Exception {
		click(R.id.play);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Passing fromUser as true acts as a drag. The progress is taken as milliseconds, so 30000
		// is shown as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, host.audioService.getCurrentPosition());
		// Reads the label from the decor view, wherever it sits in the layout.
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void tapOnATrackPlaysItAndMarksIt() throws Exception {
		layOut();
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		host.runStartedServices();
		host.audioService.seekTo(30000);
		click(R.id.pause);
		// A tap while paused plays the track tapped from its start, not the paused one.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		host.runStartedServices();
		// A position below 30000 shows that row 1 started fresh and did not take over the paused
		// position.
		assertTrue(host.audioService.getCurrentPosition() < 30000);
		assertEquals(titles.get(1), host.audioService.getCurrentItem().title);
		assertTrue(host.audioService.isPlaying());
		layOut();
		// The play mark moves to the tapped row.
		assertEquals("\u25B6|" + titles.get(1), row(1));
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
		layOut();
		// Shuffle reorders the service's playlist, so the expected titles below come from
		// getPlaylist and not from titles.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The rows show the shuffled order at once, and a tap plays the row tapped.
		layOut();
		for (int i = 0; i < titles.size(); i++) {
			assertEquals("|" + host.audioService.getPlaylist().getItem(i).title, row(i));
		}
		// Reads the title from the row itself, because shuffling changed which track sits at
		// position 1.
		String tapped = text(list().findViewHolderForAdapterPosition(1).itemView, R.id.track_row_title);
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		host.runStartedServices();
		assertEquals(tapped, host.audioService.getCurrentItem().title);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// clickMenuItem returns whether the screen handled the item. Repeat-all is chosen after
		// the button set repeat-current.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

		// Reopening the screen must restore the modes picked on the menu, and then the shuffle
		// turned on by the button.
		screen = open();
		host.runStartedServices();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.indicator_shuffle);
		screen = open();
		host.runStartedServices();
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatus() throws Exception {
		// Keys every descriptor-based data source as "apk@" plus its offset. The metadata
		// registered here then matches the source the screen builds from the same asset, because
		// both share the asset's start offset.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "apk@" + offset;
			}
		});
		int track = indexOf("asset");
		// Asset paths are the screen's folder joined to the track's file name.
		AssetFileDescriptor asset = screen.getAssets().openFd(folder + "/" + files.get(track));
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
		// Closing the descriptor leaves the registered key in place, since the key is a string
		// built from the offset.
		asset.close();
		contextMenu(track, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals(titles.get(track), text(info, R.id.title_text));
		assertEquals("Didi Kempot", text(info, R.id.artist_text));
		assertEquals(descriptions.get(track), text(info, R.id.description_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A new screen, as Robolectric prepares a managed dialog only when it first creates it.
		screen = open();
		// Running started services rebinds the new screen to the service before its menu is used.
		host.runStartedServices();
		contextMenu(indexOf("live"), R.string.audio_context_menu_track_info);
		info = trackInfo();
		// Checks only the end of the title, since the live title shown may have text in front of
		// the station name.
		assertTrue(text(info, R.id.title_text).endsWith("Radio Campursari - Langgam Jawa"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void unreachableStreamStatusIsNotAskedForAgain() throws Exception {
		// With the servers down the status fetch fails and the status field stays empty.
		StubServers.stop();
		contextMenu(indexOf("live"), R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals(titles.get(indexOf("live")), text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));

		StubServers.start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The servers are back and the screen is recreated, yet the status stays empty, so the
		// failed fetch is remembered across the recreation.
		screen = RootScreen.recreate(screen);
		host.runStartedServices();
		contextMenu(indexOf("live"), R.string.audio_context_menu_track_info);
		assertEquals("", text(trackInfo(), R.id.shoutcast_text));
	}

	@Test
	public void setAsSoundGoesThroughBothPermissionFlows() throws Exception {
		// A mounted storage state lets the screen copy the track to public storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings is still denied from setUp, so the screen first explains the request in a
		// dialog.
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining opens no settings screen.
		assertNull(shadowOf(screen).getNextStartedActivity());

		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The settings screen is asked to manage write settings for this app's own package.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:com.selbetro.campursari.mp3.terbaru", settings.getDataString());
		// Allows the op before the result comes back, so the screen's check after the result
		// passes and it moves on to the storage permission.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Storage denied means no alarm sound is set.
		answerStorageRequest(false);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		// Write settings is already allowed, so this attempt goes straight to the storage request.
		answerStorageRequest(true);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		// The track is copied into the public alarms folder under its asset file name.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), files.get(0)).isFile());

		// Both permissions are now held, so the other sound types are set without any prompt.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void liveStreamIsRefusedAsASound() throws Exception {
		// Every permission is granted up front, so the refusal can come only from the track being
		// live.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(indexOf("live"), R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareFromTheTrackMenuAndTheActionBar() throws Exception {
		// Sharing a remote track puts its title and its address into the shared text.
		contextMenu(indexOf("remote"), R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + titles.get(indexOf("remote"))));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(files.get(indexOf("remote"))));

		// The action-bar share describes the current track with the title alone, so the text must
		// match exactly.
		click(R.id.play);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to " + titles.get(0), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStopsPlaybackAndGoesToTheCurrentTrack() throws Exception {
		click(R.id.play);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.runStartedServices();
		assertTrue(host.audioService.isStopped());
		// After stop there is no current track, so the screen toasts instead of scrolling.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlaysTheTrackTheLaunchNames() throws Exception {
		// The AutoPlayTrack extra is a list row index, and that track must start playing with no
		// tap.
		Intent launch = new Intent(host.app, screenClass).putExtra("AutoPlayTrack", indexOf("remote"));
		screen = RootScreen.launch(screenClass, launch);
		host.runStartedServices();
		assertEquals(titles.get(indexOf("remote")), host.audioService.getCurrentItem().title);
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void refreshExpandsAnExpandableListAgain() throws Exception {
		Menu menu = optionsMenu();
		// Screens whose arrays hold no playlist entry have no refresh item in the menu.
		if (!Arrays.asList(array("_track_types")).contains("playlist")) {
			assertNull(menu.findItem(R.id.refresh));
			return;
		}
		// Deleting the saved list means only the refresh can write the file that is checked below.
		host.app.deleteFile(name + "_playlist.json");
		// A track that the shuffle moved plays on as the current one when the refresh brings the
		// tracks back in their order.
		click(R.id.indicator_shuffle);
		int moved = 0;
		// Finds the first position whose shuffled title differs from the ordered one, stopping at
		// the last index. For ordered A, B, C and shuffled A, C, B, moved is 1.
		while (moved < titles.size() - 1 && host.audioService.getPlaylist().getItem(moved).title.equals(titles.get(moved))) {
			moved++;
		}
		layOut();
		list().findViewHolderForAdapterPosition(moved).itemView.performClick();
		host.runStartedServices();
		String playing = host.audioService.getCurrentItem().title;
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		host.runStartedServices();
		// The refresh saves the expanded list to the app's files again.
		assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());
		assertEquals(titles.size(), list().getAdapter().getItemCount());
		// The track playing before the refresh is still the current one after the order is
		// restored.
		assertEquals(playing, host.audioService.getCurrentItem().title);
	}

	@Test
	public void timeLabelBlinksWhilePaused() throws Exception {
		click(R.id.play);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// Half a second of idling toggles the paused time label's visibility.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(time.getVisibility() != before);
		click(R.id.play);
		// Resuming leaves the label shown.
		assertEquals(View.VISIBLE, time.getVisibility());
	}
}
