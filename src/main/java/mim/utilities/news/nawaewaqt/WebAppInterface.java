/*
 * Exposes native actions to the page's JavaScript. Most methods forward to Utilities with
 * CONST_CALLING_FROM_UI, so their results come back as scripts run on the WebView. Nearly every
 * call reaches Utilities' shared state, so Utilities.init must have run first. Read tracking for
 * latest news lives in markLatestRead, which works on the same comma-delimited id lists that
 * Utilities.parseLatestNews rebuilds.
 */
package mim.utilities.news.nawaewaqt;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    /**
     * Used only by closeApp; the other methods go through Utilities' own stored context.
     */
    private Activity cxMain;

    /** Instantiate the interface and set the context */
    WebAppInterface(Activity c) {
        cxMain = c;
    }

    /** Open the first page and show the banner ad */
    @JavascriptInterface
    public void initApp() {
    	String sectionJS = "loadPageHome();";
    	
    	// On the first launch the About page opens instead of home, and the flag is set at once so
    	// later launches go straight home.
    	if(!Utilities.getPref(Utilities.PREF_DEX_ABOUT_VIEWED, false)){
    		sectionJS = "loadPageAbout(true)";
    		Utilities.setPref(Utilities.PREF_DEX_ABOUT_VIEWED, true);
    	}
        	
    	Utilities.callJSOnWebView(sectionJS);
    	//now load admob thing
    	Utilities.showAdMobBannerAd();
    }
    
    //Home
    @JavascriptInterface
    public void loadHomeRemote(boolean forceLoad) {
    	Utilities.loadHomeRemote(forceLoad, Utilities.CONST_CALLING_FROM_UI);
    }

    //Magazine
    @JavascriptInterface
    public void loadMagazine(boolean forceLoad) {
    	Utilities.loadMagazine(forceLoad, Utilities.CONST_CALLING_FROM_UI);
    }

    //Latest news
    @JavascriptInterface
    public void loadLatestNews(boolean forceLoad) {
    	// Sends stored settings before the load so that latestPrefs and notifsPrefs exist when the
    	// render script arrives, since both scripts are posted in this order.
    	Utilities.loadPrefsOnJS();//force pref load to init prefs
    	Utilities.loadLatestNews(forceLoad, Utilities.CONST_CALLING_FROM_UI);
    }
    
    //Newspaper
    @JavascriptInterface
    public void loadNewspaper(boolean forceLoad, String dt, String ct) {
    	Utilities.loadNewspaper(forceLoad, dt, ct, Utilities.CONST_CALLING_FROM_UI);
    }
    
    @JavascriptInterface
    public void markDailyRead(int newsId) {
    }
    
    @JavascriptInterface
    public void markLatestRead(String newsId) {
    	String latestLoadedIds = Utilities.getPref("latest_loaded_ids", ",");
    	String latestReadIds = Utilities.getPref("latest_read_ids", ",");
    	
    	// Removes any existing copy of the id before appending, so repeated calls keep a single
    	// entry; marking 5 in ",5," still gives ",5,".
    	latestReadIds = latestReadIds.replace(","+newsId+",", ",")+newsId+",";
    	Utilities.setPref("latest_read_ids", latestReadIds);
    	//update js
    	int itemCount = latestLoadedIds.length() - latestLoadedIds.replace(",", "").length();
    	int itemReadCount = latestReadIds.length() - latestReadIds.replace(",", "").length();
    	Utilities.callJSOnWebView("setLatestUnreadCount("+(itemCount - itemReadCount)+");");
    }

    @JavascriptInterface
    public void copy2clipboard(String content) {
    	ClipboardManager clipboard = (ClipboardManager) Utilities.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    	ClipData clip = ClipData.newPlainText("Copied", content);
    	clipboard.setPrimaryClip(clip);
    	
    	Utilities.showToast("Url copied to clipboard!");
    }

    
    @JavascriptInterface
    public void saveSettings(String type, String channel, String flag) {
    	// The key is built from type and channel; for example type LN and channel channels give
    	// prefs_LN_channels, which Utilities.loadPrefsOnJS reads back.
    	Utilities.setPref("prefs_"+type+"_"+channel, flag);
    }
    
    @JavascriptInterface
    public void loadSettings() {
    	Utilities.loadPrefsOnJS();//force pref load to init prefs
    	Utilities.callJSOnWebView("loadSettings();");
    }
    
    @JavascriptInterface
    public void loadAdMobAd() {
    	Utilities.showAdMobBannerAd();
    }

    @JavascriptInterface
    public void loadInterstitialAd(String jsAfterAction) {
    	Utilities.showInterstitialAd(jsAfterAction);
    }

    @JavascriptInterface
    public void hideAdMobAd() {
    	Utilities.hideAdMobBannerAd();
    }
    
    /** Quit the app */
    @JavascriptInterface
    public void closeApp() {
    	// JavaScript interface methods do not run on the UI thread, so the toast and finish are
    	// posted to it.
    	cxMain.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			Toast.makeText(cxMain, "Good bye!", Toast.LENGTH_SHORT).show();
    			cxMain.finish();
    		}
    	});
    }
    
    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Utilities.showToast(toast);
    }
    
    /** Pass a debug message from the web page */
    @JavascriptInterface
    public void debug(String text) {
        Utilities.showDebugInfo(text);
    }
}
