package mim.utilities.news.nawaewaqt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

	@Test
	public void startShowsThePageWithTheBridge() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(bridge instanceof WebAppInterface);
		assertTrue(shadowOf(webView).getWebViewClient() instanceof ExWebViewClient);
		assertEquals("file:///android_asset/www/main.htm", RecordingWebView.urls.get(0));
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}
}
