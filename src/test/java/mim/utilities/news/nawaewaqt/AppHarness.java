package mim.utilities.news.nawaewaqt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real MainActivity and keeps every URL the app loads into its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {

	/**
	 * Replaces WebView.loadUrl so that every URL the app loads, javascript: calls included, is
	 * recorded before Robolectric's own handling.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static and shared by all tests; startApp clears it before each one.
		 */
		static final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			urls.add(url);
			super.loadUrl(url, headers);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	WebAppInterface bridge;

	private static final AtomicInteger loadsRunning = new AtomicInteger();

	@Before
	public void startApp() {
		// Runs each AsyncTask body on a real thread and counts the running ones, so settle can
		// tell when background loads are done.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loadsRunning.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					loadsRunning.decrementAndGet();
				}
			}).start();
		});
		// Cleared before setup, so the page setup loads is always the first entry.
		RecordingWebView.urls.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.activity_main_webview);
		bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	/** Runs a bridge call on its own thread, as the WebView makes it, and rethrows what the call threw. */
	static void onBridgeThread(Runnable call) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		Thread javaBridge = new Thread(call, "JavaBridge");
		// Without this handler the thread's exception would only be printed. Keeping it lets the
		// caller's thread rethrow it after join.
		javaBridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		javaBridge.start();
		javaBridge.join();
		if (thrown[0] != null) throw new RuntimeException("bridge call failed", thrown[0]);
	}

	/** Waits for the app's background loads, then runs what they left on the main looper. */
	static void settle() throws InterruptedException {
		// Waits at most 1500 × 10 ms, about 15 s. The loop idles each round to run main-looper
		// work that a load may be waiting on.
		for (int i = 0; i < 1500 && loadsRunning.get() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A task is uncounted as soon as it returns, so what it posted to the main looper may
		// still be pending here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The javascript: calls the app sent the page, without their prefix. */
	static List<String> js() {
		List<String> calls = new ArrayList<>();
		for (String url : RecordingWebView.urls)
			if (url.startsWith("javascript:")) calls.add(url.substring("javascript:".length()));
		return calls;
	}
}
