/*
 * Tests the real activity against local NewsServer instances that act as the JVM's HTTP proxy. The
 * app's feed requests therefore go to them and get answers built from files. One server reads the
 * repository's data folder and the other an empty folder, which yields error answers. feedDown()
 * points the proxy at a port with nothing listening. Most tests call the bridge, call settle() so
 * background loads finish and their main-looper work runs, and then check the javascript: calls
 * recorded by AppHarness, which is why reads come after settle().
 */
package mim.utilities.news.nawaewaqt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {
	/**
	 * Static, so all tests share the pair, which stays running for the whole run.
	 */
	private static HttpServer feed, emptyFeed;

	@BeforeClass
	public static void startFeed() throws Exception {
		// Port 0 lets the system choose free ports. The null check starts the pair only while the
		// fields are empty.
		if (feed == null) {
			// The path is relative to the working directory. The empty temp folder makes every
			// feed page answer success 0 with its error text.
			feed = NewsServer.start(0, Path.of("stubs/news-server/data"));
			emptyFeed = NewsServer.start(0, Files.createTempDirectory("empty-feed"));
		}
	}

	@Before
	public void pointAppAtFeed() {
		// System properties outlive a test, so each test sets them again. This undoes any
		// feedDown() or useFeed(emptyFeed) from an earlier test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		useFeed(feed);
	}

	private static void useFeed(HttpServer server) {
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void feedDown() throws Exception {
		// The socket takes a free port and closes on leaving the try, so connections to that port
		// are refused while nothing else takes it.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** The last call the app sent the page that starts with the prefix, its JSON unescaped. */
	private static String last(String prefix) {
		String found = null;
		// The loop keeps overwriting found, so the last match wins, and null means there was none.
		// Every backslash is dropped, which turns \" in the quoted JSON back into ".
		for (String call : js()) if (call.startsWith(prefix)) found = call.replace("\\", "");
		return found;
	}

	private View banner() {
		return activity.findViewById(R.id.adView);
	}

	@Test
	public void startShowsThePageWithTheBridge() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
		assertTrue(bridge instanceof WebAppInterface);
		assertTrue(shadowOf(webView).getWebViewClient() instanceof ExWebViewClient);
		// startApp clears the list before setup, so entry 0 is the page load made during setup.
		assertEquals("file:///android_asset/www/main.htm", RecordingWebView.urls.get(0));
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void firstLaunchShowsAboutLaterOnesHomeThenTheBanner() throws Exception {
		bridge.initApp();
		settle();
		// On a first launch the about-viewed pref is unset, so the About page opens and the pref
		// is set. The second initApp then sends the home page call as the next entry.
		assertEquals("loadPageAbout(true)", js().get(0));
		assertTrue(Utilities.getPref(Utilities.PREF_DEX_ABOUT_VIEWED, false));
		assertEquals(View.VISIBLE, banner().getVisibility());
		bridge.initApp();
		settle();
		assertEquals("loadPageHome();", js().get(1));
	}

	@Test
	public void homeIsFetchedThenServedFromCacheUntilForced() throws Exception {
		bridge.loadHomeRemote(false);
		settle();
		assertTrue(last("renderHomeRemote(").contains("\"title\":\"Welcome\""));
		feedDown();
		// Clearing the list means last() can only find a render from the cached load, not the
		// earlier fetch.
		RecordingWebView.urls.clear();
		bridge.loadHomeRemote(false);
		settle();
		assertTrue(last("renderHomeRemote(").contains("Welcome"));
		bridge.loadHomeRemote(true);
		settle();
		// The forced load skips the cache and reaches the dead port, so no JSON arrives.
		assertEquals("showHtmlMsg('#idHomeRemote', 'error', 'Empty json string')", last("showHtmlMsg"));
		assertTrue(ShadowToast.showedToast("Error parsing server data"));
	}

	@Test
	public void homeErrorAnswerIsShown() throws Exception {
		// No home file is held, so the server answers success 0 with "Unknown app", and the app
		// shows that text.
		useFeed(emptyFeed);
		bridge.loadHomeRemote(true);
		settle();
		assertEquals("showHtmlMsg('#idHomeRemote', 'error', 'Unknown app')", last("showHtmlMsg"));
		assertTrue(ShadowToast.showedToast("Error parsing server data"));
	}

	@Test
	public void latestNewsComesWithPrefsCountsAndFlags() throws Exception {
		bridge.loadLatestNews(false);
		settle();
		assertEquals("defaultLatestPrefs();notifsPrefs = {\"latest\":0};", js().get(0));
		String render = last("renderLatestNews(");
		// From the feed data: four items, all new and unread on the first load.
		assertTrue(render.startsWith("renderLatestNews('{\"total\":4,\"new\":4,\"unread\":4,\"latest\":["));
		assertTrue(render.contains("{\"id\":\"101\",\"new\":1,\"read\":0,\"channel\":\"national\""));
	}

	@Test
	public void markReadCountsDownAndFlagsTheItemOnTheNextLoad() throws Exception {
		bridge.loadLatestNews(true);
		settle();
		bridge.markLatestRead("102");
		settle();
		assertEquals("setLatestUnreadCount(3);", last("setLatestUnreadCount"));
		bridge.loadLatestNews(true);
		settle();
		String render = last("renderLatestNews(");
		// After the first load no item is new. Marking 102 read drops unread from 4 to 3.
		assertTrue(render.contains("\"new\":0,\"unread\":3,"));
		assertTrue(render.contains("{\"id\":\"102\",\"new\":0,\"read\":1,"));
	}

	@Test
	public void readMarksSurviveAFailedLatestLoad() throws Exception {
		bridge.loadLatestNews(true);
		settle();
		// There is no settle between the mark and the failing load, so the mark must be kept
		// without a successful load after it.
		bridge.markLatestRead("102");
		feedDown();
		bridge.loadLatestNews(true);
		settle();
		assertEquals("showHtmlMsg('#idLatestNews', 'error', 'Empty json string')", last("showHtmlMsg"));
		assertTrue(ShadowToast.showedToast("Error parsing server data"));
		useFeed(feed);
		bridge.loadLatestNews(true);
		settle();
		assertTrue(last("renderLatestNews(").contains("{\"id\":\"102\",\"new\":0,\"read\":1,"));
	}

	@Test
	public void newspaperEditionIsRenderedOrNotAvailable() throws Exception {
		// An empty date makes the server pick the newest edition it holds for the city. The 1999
		// date matches nothing, so the server sends an error answer, which the app shows as the
		// message asserted below.
		bridge.loadNewspaper(true, "", "lahore");
		settle();
		assertTrue(last("renderNewspaper(").contains("{\"date\":\"2026-12-12\",\"city\":\"lahore\",\"pages\":["));
		bridge.loadNewspaper(true, "1999-01-01", "lahore");
		settle();
		assertEquals("showHtmlMsg('#idNPPNews', 'error', 'News is not available for this date')", last("showHtmlMsg"));
	}

	@Test
	public void magazineLoadsThroughTheBridge() throws Exception {
		bridge.loadMagazine(false);
		settle();
		assertTrue(last("renderMagazine(").contains("{\"issue\":\"December 2026\",\"articles\":["));
	}

	@Test
	public void settingsAreSavedAndReadBack() throws Exception {
		bridge.loadSettings();
		settle();
		assertEquals("defaultLatestPrefs();notifsPrefs = {\"latest\":0};", js().get(0));
		assertEquals("loadSettings();", js().get(1));
		// Saved with no settle in between. The next loadSettings sends these values in place of
		// the defaults.
		bridge.saveSettings("LN", "channels", "{\"national\":false}");
		bridge.saveSettings("NS", "latest", "1");
		bridge.loadSettings();
		settle();
		assertEquals("latestPrefs = {\"national\":false};notifsPrefs = {\"latest\":1};", js().get(2));
	}

	@Test
	public void copyPutsTheTextOnTheClipboard() {
		bridge.copy2clipboard("http://news-feed.example/n/101");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://news-feed.example/n/101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Url copied to clipboard!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerShowsAndHides() {
		bridge.loadAdMobAd();
		assertEquals(View.VISIBLE, banner().getVisibility());
		bridge.hideAdMobAd();
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void interstitialShowsOnEveryThirdCallThenRunsTheAction() throws Exception {
		// The stub interstitial closes as soon as it is shown, so every action must still run. The
		// empty action comes back as loadDailyNews(false).
		bridge.loadInterstitialAd("");
		bridge.loadInterstitialAd("a();");
		bridge.loadInterstitialAd("b();");
		bridge.loadInterstitialAd("c();");
		settle();
		assertEquals("[loadDailyNews(false);, a();, b();, c();]", js().toString());
	}

	@Test
	public void leavingTheAppAndItsKeys() throws Exception {
		// Back and pause reach the page as back() and appPaused().
		activity.onBackPressed();
		controller.pause();
		settle();
		assertEquals("[back();, appPaused();]", js().toString());
		// closeApp runs on its own thread, as the WebView would run it. settle() then runs what it
		// left on the main looper, before the toast and finish are checked.
		onBridgeThread(bridge::closeApp);
		settle();
		assertEquals("Good bye!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageMessagesToastAndDebugStaysQuiet() throws Exception {
		onBridgeThread(() -> bridge.showToast("Settings saved"));
		settle();
		bridge.debug("rendered");
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// A debug call writes nothing under the "tjs" log tag.
		assertTrue(ShadowLog.getLogsForTag("tjs").isEmpty());
	}

	@Test
	public void outsideLinksLeaveTheAppFileLinksStay() {
		ExWebViewClient client = (ExWebViewClient) shadowOf(webView).getWebViewClient();
		// Both mailto and http URLs are claimed by the client and opened through an ACTION_VIEW
		// intent. File and tel URLs are left to the WebView, and no further intent is started.
		for (String url : new String[] { "mailto:desk@news-feed.example", "http://news-feed.example/n/101" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/main.htm"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offlineLoadsSayNoConnection() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		bridge.loadLatestNews(true);
		settle();
		assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
		assertEquals("showHtmlMsg('#idLatestNews', 'error', 'No internet connection!')", last("showHtmlMsg"));
	}
}
