/*
 * Replays a script of commands, given in the "calls" system property, against the activity that
 * AppHarness starts, and prints after each one only what changed. run() splits the script into
 * words, and each ';' ends a command. perform() handles the built-in commands itself and hands any
 * other name to callBridge(), which finds a WebAppInterface method by reflection. After each
 * command, settle() lets background loads finish, and then report() prints what is new, using
 * counters and last-seen values kept across calls.
 */
package mim.utilities.news.nawaewaqt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: runs the real MainActivity under Robolectric and plays the page's part,
 * since Robolectric's WebView runs no script. -Dcalls="initApp; loadLatestNews true; back; ..."
 * lists bridge calls with their arguments ('' is empty text), or back, pause, offline, link URL.
 * Bridge calls run on their own thread, as the WebView makes them.
 * Prints what the app sends the page, its toasts, banner changes, started intents and its finish.
 */
public class AppLauncher extends AppHarness {
	/**
	 * urlsShown and toastsShown count the entries already printed. banner starts at -1, which no
	 * View visibility constant equals, so the first report always prints the banner state.
	 */
	private int urlsShown, toastsShown, banner = -1;
	/**
	 * Holds the last isFinishing() value, so "activity finishes" prints once, when the value turns
	 * true.
	 */
	private boolean finishing;

	@Test
	public void run() throws Exception {
		// Prints the setup's own page load and the starting banner state before any command runs.
		report();
		List<String> words = new ArrayList<>();
		// A match is either quoted text with group 1 as its inside, a lone ';', or a bare word.
		// The appended ';' flushes the last command. For example, "loadNewspaper true '' lahore"
		// gives the words loadNewspaper, true, an empty word and lahore.
		Matcher matcher = Pattern.compile("'([^']*)'|;|[^\\s;']+").matcher(System.getProperty("calls", "initApp") + ";");
		while (matcher.find()) {
			if (!matcher.group().equals(";")) {
				// group(1) is non-null only for a quoted match. For '' it is the empty string, so
				// an empty argument is kept.
				words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group());
			} else if (!words.isEmpty()) {
				System.out.println("> " + String.join(" ", words));
				// Removing the first word leaves only the arguments in the list.
				perform(words.remove(0), words);
				words.clear();
				settle();
				report();
			}
		}
	}

	private void perform(String name, List<String> args) throws Exception {
		// Built-in names are checked first, so a bridge method with one of these names is never
		// reached from a script.
		if (name.equals("back")) activity.onBackPressed();
		else if (name.equals("pause")) controller.pause();
		else if (name.equals("offline"))
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		else if (name.equals("link")) {
			// Acts like the WebView: if the client does not take the URL, it is loaded into the
			// page, and RecordingWebView records it for the next report.
			if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, args.get(0)))
				webView.loadUrl(args.get(0));
		}
		else callBridge(name, args);
	}

	/**
	 * Takes the first public method with the same name and argument count. Words become booleans
	 * through parseBoolean, where any text other than "true" gives false, or ints through
	 * parseInt. Any other parameter type gets the text as it is.
	 */
	private void callBridge(String name, List<String> args) throws Exception {
		for (Method method : WebAppInterface.class.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				values[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(args.get(i))
						: types[i] == int.class ? (Object) Integer.parseInt(args.get(i)) : args.get(i);
			onBridgeThread(() -> {
				try {
					method.invoke(bridge, values);
				} catch (ReflectiveOperationException e) {
					// invoke wraps what the bridge method threw. Unwrapping it lets onBridgeThread
					// rethrow the bridge's own exception.
					throw new RuntimeException(e.getCause());
				}
			});
			return;
		}
		// An unknown call or a wrong argument count only prints a note, and the script goes on.
		System.out.println("no bridge call " + name + " with " + args.size() + " arguments");
	}

	private void report() {
		List<String> urls = RecordingWebView.urls;
		for (; urlsShown < urls.size(); urlsShown++) System.out.println("page <- " + urls.get(urlsShown));
		List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++)
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
		int visibility = activity.findViewById(R.id.adView).getVisibility();
		if (visibility != banner) System.out.println("banner: " + (visibility == View.VISIBLE ? "VISIBLE" : "GONE"));
		banner = visibility;
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so each one is printed once.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("intent: " + intent.getAction() + " " + intent.getDataString());
		if (activity.isFinishing() && !finishing) System.out.println("activity finishes");
		finishing = activity.isFinishing();
	}
}
