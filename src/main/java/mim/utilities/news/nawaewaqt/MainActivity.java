/*
 * Shows a title-less screen whose WebView loads a bundled HTML page, with an ad view that starts
 * hidden. onCreate hands both views to Utilities.init, enables JavaScript, exposes a
 * WebAppInterface to page scripts as the Android object, and installs ExWebViewClient for link
 * routing. Pause and back-button events reach the page as JavaScript calls.
 */
package mim.utilities.news.nawaewaqt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

	private WebView mWebView;
	private AdView mAdView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        
        mWebView = findViewById(R.id.activity_main_webview);
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);
        
        Utilities.init(MainActivity.this, mWebView, mAdView);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        disallowRemoteUrlAccess(webSettings);
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView.setWebViewClient(new ExWebViewClient());
        mWebView.loadUrl("file:///android_asset/www/main.htm");
        
    }
	
	/**
	 * The setting exists from API 16 on; any Exception it raises is ignored so onCreate still
	 * loads the page.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void disallowRemoteUrlAccess(WebSettings webSettings)
	{
		try {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		} catch(Exception ex) { }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
        return super.onTouchEvent(event); 
	} 
	
	@Override 
	public void onPause() {
		// The page is notified before the activity's own pause handling runs.
		Utilities.callJSOnWebView("appPaused();");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
    	// super is not called, so the default back action does not run; the page's back() function
    	// handles the key instead.
    	Utilities.callJSOnWebView("back();");
	}
    
}
