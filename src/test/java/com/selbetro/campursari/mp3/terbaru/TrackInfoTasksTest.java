/*
 * Runs AssetInfoTask, StreamInfoTask and ShoutcastInfoTask through AsyncTask.execute and checks
 * what reaches their listeners. Tag reads find the metadata planted in Robolectric's
 * ShadowMediaMetadataRetriever for a matching DataSource; the live status comes from the local
 * StubServer's /live stream and status page. Both listeners append to one results list, so each
 * test expects exactly one callback, while errors collect as "url code" strings.
 */
package com.selbetro.campursari.mp3.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track-info tasks, run as the screens run them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * Same port as StubServer.DEFAULT_PORT, where StubServers.start binds.
	 */
	private static final String LIVE = "http://127.0.0.1:8765/live";
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> errors = new ArrayList<String>();

	private final TrackInfoListener tags = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	private final ShoutcastInfoTask.Listener status = new ShoutcastInfoTask.Listener() {
		@Override
		public void onMetadataLoaded(LoadedItem item) {
			results.add(item);
		}

		@Override
		public void onError(String url, int code) {
			errors.add(url + " " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		StubServers.start();
	}

	/**
	 * get waits for the background work; idling the main looper then runs onPostExecute, where the
	 * listener is called. The single result may itself be null.
	 */
	private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void readsTheTagsOfAnAssetAndClosesIt() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio217085/playlist_2/gamelan_pagi.wav");
		// The shadow finds metadata only for an equal DataSource, so this must match the
		// descriptor, offset and length the task hands the retriever.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sinden Pagi");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		TrackInfo info = (TrackInfo) finish(new AssetInfoTask(tags).execute(asset));
		assertEquals("Sinden Pagi", info.artist);
		assertEquals("2024", info.year);
		// No album was planted, so the retriever returns none.
		assertNull(info.album);
		// The task must have closed the asset's file descriptor.
		assertTrue(!asset.getParcelFileDescriptor().getFileDescriptor().valid());
	}

	@Test
	public void readsTheTagsOfARemoteTrackOrNone() throws Exception {
		String url = "http://127.0.0.1:8765/langgam_jawa.wav";
		// Keyed by the URL with an empty header map; the album is found only if the task sets its
		// data source the same way.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Langgam Jawa");
		assertEquals("Langgam Jawa", ((TrackInfo) finish(new StreamInfoTask(tags).execute(url))).album);

		// Cleared so finish counts only the second task's callback.
		results.clear();
		// No metadata was planted for tembang_1.wav, and the listener gets null.
		assertNull(finish(new StreamInfoTask(tags).execute("http://127.0.0.1:8765/tembang_1.wav")));
	}

	@Test
	public void readsTheLiveStreamStatusCountingItsListeners() throws Exception {
		// Holding one /live connection open makes the status page report one current listener and
		// one listening host.
		InputStream listening = new URL(LIVE).openStream();
		// A byte arriving shows the server's handler has run, and it counts the listener before
		// sending anything.
		assertTrue(listening.read() >= 0);
		LoadedItem item = (LoadedItem) finish(new ShoutcastInfoTask(status).execute(LIVE));
		listening.close();
		assertEquals(1, item.streamStatus);
		assertEquals(1, item.currentListeners);
		assertEquals(1, item.uniqueListeners);
		// 32 and 64 are StubServer's MAX_LISTENERS and BITRATE.
		assertEquals(32, item.maxListeners);
		assertEquals(64, item.bitrate);
		// Only at least 1, since the server and its peak count live on across tests.
		assertTrue(item.peakListeners >= 1);
		assertEquals("Radio Campursari - Langgam Jawa", item.getSongTitle());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void unreachableOrUnparsableStatusIsAnErrorThenEmpty() throws Exception {
		String unreachable = "http://127.0.0.1:1/live";
		// Nothing listens on port 1, so the task reports code -1 and still delivers the shared
		// LoadedItem.empty() instance.
		assertSame(LoadedItem.empty(), finish(new ShoutcastInfoTask(status).execute(unreachable)));
		assertEquals(unreachable + " -1", errors.get(0));

		results.clear();
		assertNull(LoadedItem.parseStatusPage("<html><body>Not a status</body></html>"));
		// "x" stands where a number is expected, so parsing gives null.
		assertNull(LoadedItem.parseStatusPage("<html><body>1,1,x,32,1,64,Song</body></html>"));
		// Commas after the sixth field stay in the title: "A, B".
		assertEquals("A, B", LoadedItem.parseStatusPage("<html><body>0,0,0,32,0,64,A, B</body></html>").getSongTitle());
	}

	@Test
	public void cancelledTaskCallsNothing() throws Exception {
		ShoutcastInfoTask task = new ShoutcastInfoTask(status);
		// Cancelled before execute; the 200 ms sleep and the idle give any stray callback time to
		// arrive, and none may.
		task.cancel(true);
		task.execute("http://127.0.0.1:1/live");
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertTrue(results.isEmpty());
		assertTrue(errors.isEmpty());
	}
}
