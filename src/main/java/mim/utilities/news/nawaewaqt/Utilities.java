/*
 * Bridges a page running in a WebView to native storage, networking and ads through static state
 * that init sets once, so init must run before any other method. The content sections are home,
 * magazine, latest news and newspaper, and each follows the same path. A load method uses a stored
 * timestamp and interval to decide whether to fetch through AsyncLoaders or reuse the cached JSON.
 * A parse method then checks the success flag, caches a fresh response and hands the data object
 * to a page function through callJSOnWebView. Results and errors reach the page only as JavaScript
 * escaped by safeForJS, and ad and toast work is posted to the UI thread.
 */
package mim.utilities.news.nawaewaqt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utilities {	
	public static final int LZ_APP_ID = 7;
	public static final String URL_APP_BASE = "http://news-apps.example/apps/";
	public static final String URL_APP_HOME = Utilities.URL_APP_BASE+"android/and_home.php?id="+Utilities.LZ_APP_ID+"&";
	public static final String URL_NEWSPAPER = Utilities.URL_APP_BASE+"android/nawaewaqt/and_newspaper.php?";
	public static final String URL_APP_NIDAEMILLAT = Utilities.URL_APP_BASE+"android/nawaewaqt/and_nidaemillat.php?";
	public static final String URL_LATEST_NEWS = Utilities.URL_APP_BASE+"android/nawaewaqt/and_latest.php?";

	public static final boolean IS_DEBUG_MODE = false;
	public static final boolean IS_ADMOB_TEST_MODE = false;
	
	public static final String AD_UNIT_ID_INTR1 = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Number of showInterstitialAd calls per actual ad attempt; with 3, the first two calls run
	 * the follow-up script at once and the third tries to show the ad.
	 */
	private static final int CONST_INTERSTITIAL_AD_ACTION_THRESHOLD = 3;
	/**
	 * Passed as callingFrom; only CONST_CALLING_FROM_BG makes the load and parse methods silent,
	 * and any other value counts as a UI call.
	 */
	public static final int CONST_CALLING_FROM_UI = 1;
	public static final int CONST_CALLING_FROM_BG = 2;

	//preference keys
	public static final String PREF_DEX_ABOUT_VIEWED = "about_viewed"; // flag
	/**
	 * Each *_LAST_UPDT key holds the Unix second of the last fresh download, and its *_DIFF
	 * partner holds the reuse interval in seconds, which the load methods read with per-section
	 * defaults.
	 */
	public static final String PREF_DEX_HOME_LAST_UPDT = "home_last_updt";
	public static final String PREF_DEX_HOME_LAST_UPDT_DIFF = "home_last_updt_diff";
	public static final String PREF_DEX_LAST_UPDT = "last_updt";
	public static final String PREF_DEX_LAST_UPDT_DIFF = "last_updt_diff";
	public static final String PREF_DEX_MAG_LAST_UPDT = "mag_last_updt";
	public static final String PREF_DEX_MAG_LAST_UPDT_DIFF = "mag_last_updt_diff";
	public static final String PREF_DEX_NPP_LAST_UPDT = "newspaper_last_updt";
	public static final String PREF_DEX_NPP_LAST_UPDT_DIFF = "newspaper_last_updt_diff";
	//json datas
	public static final String PREF_DEX_JSON_HOME = "home_info_json";
	public static final String PREF_DEX_JSON_NEWSPAPER = "newspaper_json";
	public static final String PREF_DEX_JSON_MAG = "mag_info_json";
	public static final String PREF_DEX_JSON_LATEST_NEWS = "latest_news_json";
	
	private static SharedPreferences spMain;
	private static Context cxMain;
	private static WebView wvMain;
	private static com.google.android.gms.ads.AdView adView;
	private static com.google.android.gms.ads.InterstitialAd adInterstitial;
	/**
	 * Countdown to the next interstitial attempt; init and each attempt reset it to the threshold.
	 */
	private static int interstitialAdThresholdDisp;
	/**
	 * Script to run once the interstitial flow ends; resumeAfterInterstitialAd runs it and clears
	 * it.
	 */
	private static String jsAfterInterstitialAdAction;
	
	
    /**
     * Every other method reads the fields assigned here, so this must run first; the activity is
     * kept as cxMain and cast back to Activity later for runOnUiThread.
     */
    public static void init(Activity act, WebView wv, com.google.android.gms.ads.AdView admobAdView){
    	//init prefs
    	Utilities.spMain = PreferenceManager.getDefaultSharedPreferences(act);
    	Utilities.cxMain = act;
    	Utilities.wvMain = wv;
    	Utilities.adView = admobAdView;
    	
    	Utilities.adInterstitial = new com.google.android.gms.ads.InterstitialAd(Utilities.cxMain);
    	Utilities.adInterstitial.setAdUnitId(Utilities.AD_UNIT_ID_INTR1);
    	// When the user dismisses an ad, a new one is requested first so the next attempt has one
    	// loading, and then the deferred script runs.
    	Utilities.adInterstitial.setAdListener(new AdListener() {
    		@Override public void onAdClosed() {
    			Utilities.requestNewInterstitial();
    			Utilities.resumeAfterInterstitialAd();
    	    }
    	  });
    	// Preloads the first ad so isLoaded can already be true when the countdown reaches zero.
    	Utilities.requestNewInterstitial();
    	Utilities.interstitialAdThresholdDisp = Utilities.CONST_INTERSTITIAL_AD_ACTION_THRESHOLD;
    }
    
    private static void resumeAfterInterstitialAd(){
		// A missing or empty action falls back to reloading daily news, so the page always gets a
		// follow-up.
		if(Utilities.jsAfterInterstitialAdAction==null || Utilities.jsAfterInterstitialAdAction.equals(""))
			Utilities.jsAfterInterstitialAdAction = "loadDailyNews(false);";
		Utilities.callJSOnWebView(Utilities.jsAfterInterstitialAdAction);
		// Cleared so that a later close without a new action uses the fallback instead of
		// replaying the old script.
		Utilities.jsAfterInterstitialAdAction = "";
    }
    
    public static void showInterstitialAd(String jsAction){
    	Utilities.jsAfterInterstitialAdAction = jsAction;
    	// Trace with threshold 3: the steps 3 to 2 and 2 to 1 run the action directly; the step 1
    	// to 0 resets the counter to 3 and tries the ad.
    	Utilities.interstitialAdThresholdDisp--;
    	if(Utilities.interstitialAdThresholdDisp>0){
    		Utilities.resumeAfterInterstitialAd();
    		return;
    	}
    		
    	Utilities.interstitialAdThresholdDisp = Utilities.CONST_INTERSTITIAL_AD_ACTION_THRESHOLD;
    	((Activity)Utilities.cxMain).runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 // If no ad has loaded yet, the action runs at once; when an ad does show, the
		    	 // action waits for onAdClosed.
		    	 if(Utilities.adInterstitial.isLoaded()){
			    	 Utilities.adInterstitial.show();
			     }
		    	 else
		    		 Utilities.resumeAfterInterstitialAd();
		     }
        });
    }
    
	private static void requestNewInterstitial() {
	    Utilities.adInterstitial.loadAd(Utilities.makeAdRequest());
	}
	
	private static AdRequest makeAdRequest(){
		return new AdRequest.Builder().build();
	}	

	/**
	 * Each call loads the banner with a new request as well as making it visible.
	 */
	public static void showAdMobBannerAd(){
    	((Activity)Utilities.cxMain).runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Utilities.adView.setVisibility(View.VISIBLE);
		    	Utilities.adView.loadAd(Utilities.makeAdRequest());
		     }
        });
	}
	
	public static void hideAdMobBannerAd(){
    	((Activity)Utilities.cxMain).runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	Utilities.adView.setVisibility(View.GONE);
		     }
        });
	}
	
	//Home HTML
	public static void loadHomeRemote(boolean forceLoad, int callingFrom){
		boolean silent;
		
		if( callingFrom == Utilities.CONST_CALLING_FROM_BG )
			silent = true;
		else
			silent = false;
		
		//reload when forced or when the cached data is older than the stored interval
		if( forceLoad == true ||
				Utilities.getPref(Utilities.PREF_DEX_HOME_LAST_UPDT, 0) + Utilities.getPref(Utilities.PREF_DEX_HOME_LAST_UPDT_DIFF, 60) < Utilities.currentUnixTS() ){	
			if(Utilities.isConnectedToInternet(Utilities.cxMain)){
				Utilities.showDebugInfo("sending for home info...");
				AsyncLoaders.loadHomeRemote(Utilities.cxMain, silent);
			}
			else{
				// With no connection, a background call does nothing, and the page keeps whatever
				// it already shows.
				if( !silent ){
					Utilities.showToast("No internet connection!");
					Utilities.callJSOnWebView("showHtmlMsg('#idHomeRemote', 'error', 'No internet connection!')");
				}
			}
		}
		else{
			// Cached JSON is parsed with downloadedFresh false, so the timestamp stays put and the
			// interval keeps counting from the last real download.
			Utilities.parseHomeRemote(false, Utilities.getPref(Utilities.PREF_DEX_JSON_HOME, ""), silent);
		}
	}
	
	/**
	 * Empty input, malformed JSON, a missing success or data key and a server error all end in the
	 * catch, which writes the message into #idHomeRemote even when silent.
	 */
	public static void parseHomeRemote(boolean downloadedFresh, String jsonStr, boolean silent){
		String info = "";
		
		try{    
			if( jsonStr==null || jsonStr.equals("") )
				throw new Exception( "Empty json string");

			JSONObject jsonObject = new JSONObject(jsonStr);
			if( jsonObject.getInt("success") == 1 ){
				if(downloadedFresh){
					Utilities.setPref(Utilities.PREF_DEX_JSON_HOME, jsonStr);
					// The timestamp moves only on a successful fresh download, so a failed
					// response leaves the old cache due for a refetch.
					Utilities.setPref(Utilities.PREF_DEX_HOME_LAST_UPDT, Utilities.currentUnixTS() );
				}
				info = jsonObject.getJSONObject("data").toString();
			}
			else{
				String msg = jsonObject.getString("error");
				// A missing error key makes getString throw instead, and that JSON message is
				// shown; only an empty message gets the fallback text.
				if( msg==null || msg.equals("") ) msg = "Unknown error - J01";
				
				throw new Exception(msg);
			}
		}
		catch(Exception e){
			// String.valueOf turns a null exception message into text, so safeForJS is never
			// handed null inside the handler.
			Utilities.callJSOnWebView("showHtmlMsg('#idHomeRemote', 'error', '"+Utilities.safeForJS(String.valueOf(e.getMessage()))+"')");
			if( !silent ) Utilities.showToast("Error parsing server data");
			return;
		}
		
		Utilities.showDebugInfo("Rendering home info: "+info);
		Utilities.callJSOnWebView("renderHomeRemote('"+Utilities.safeForJS(info)+"');");
	}
	
	//Magazine
	public static void loadMagazine(boolean forceLoad, int callingFrom){
		boolean silent;
		
		if( callingFrom == Utilities.CONST_CALLING_FROM_BG )
			silent = true;
		else
			silent = false;
		//reload when forced or when the cached data is older than the stored interval
		if( forceLoad == true || 
				Utilities.getPref(Utilities.PREF_DEX_MAG_LAST_UPDT, 0) + Utilities.getPref(Utilities.PREF_DEX_MAG_LAST_UPDT_DIFF, 3600) < Utilities.currentUnixTS() ){
			if(Utilities.isConnectedToInternet(Utilities.cxMain)){
				Utilities.showDebugInfo("sending for mag...");
				AsyncLoaders.loadMagazine(Utilities.cxMain, silent);
			}
			else{
				if( !silent ){
					Utilities.showToast("No internet connection!");
					Utilities.callJSOnWebView("showHtmlMsg('#idMag', 'error', 'No internet connection!')");
				}
			}
		}
		else{
			Utilities.parseMagazine(false, Utilities.getPref(Utilities.PREF_DEX_JSON_MAG, ""), silent);
		}
	}
	public static void parseMagazine(boolean downloadedFresh, String jsonStr, boolean silent){
		String info = "";

		try{    
			if( jsonStr==null || jsonStr.equals("") )
				throw new Exception( "Magazine not available at this time");
			
			JSONObject jsonObject = new JSONObject(jsonStr);
			if( jsonObject.getInt("success") == 1 ){
				if(downloadedFresh){
					Utilities.setPref(Utilities.PREF_DEX_JSON_MAG, jsonStr);
					Utilities.setPref(Utilities.PREF_DEX_MAG_LAST_UPDT, Utilities.currentUnixTS() );
				}
				info = jsonObject.getJSONObject("data").toString();
				// A background refresh here only updates the cache; the other sections still
				// render when silent.
				if( silent ) return; //silent then no need of rendering
			}
			else{
				String msg = jsonObject.getString("error");
				if( msg==null || msg.equals("") ) msg = "Unknown error - J01";
				
				throw new Exception(msg);
			}
		}
		catch(Exception e){
			Utilities.callJSOnWebView("showHtmlMsg('#idMag', 'error', '"+Utilities.safeForJS(String.valueOf(e.getMessage()))+"')");
			if( !silent ) Utilities.showToast("Error parsing server data");
			return;
		}
		
		Utilities.showDebugInfo("Rendering magazine: "+info);
		Utilities.callJSOnWebView("renderMagazine('"+Utilities.safeForJS(info)+"');");
	}
	
	//Latest News
	public static void loadLatestNews(boolean forceLoad, int callingFrom){
		boolean silent;
		
		if( callingFrom == Utilities.CONST_CALLING_FROM_BG )
			silent = true;
		else
			silent = false;
		if( forceLoad == true ||
				Utilities.getPref(Utilities.PREF_DEX_LAST_UPDT, 0) + Utilities.getPref(Utilities.PREF_DEX_LAST_UPDT_DIFF, 20) < Utilities.currentUnixTS() ){
			if(Utilities.isConnectedToInternet(Utilities.cxMain)){
				Utilities.showDebugInfo("sending for latest news...");
				AsyncLoaders.loadLatestNews(Utilities.cxMain, silent);
			}
			else{
				if( !silent ){
					Utilities.showToast("No internet connection!");
					Utilities.callJSOnWebView("showHtmlMsg('#idLatestNews', 'error', 'No internet connection!')");
				}
			}
		}
		else{
			Utilities.parseLatestNews(false, Utilities.getPref(Utilities.PREF_DEX_JSON_LATEST_NEWS, ""), silent);
		}
	}
	
	public static void parseLatestNews(boolean downloadedFresh, String jsonStr, boolean silent){
		String info = "";
		try{
			if( jsonStr==null || jsonStr.equals("") )
				throw new Exception( "Empty json string");
			
			JSONObject jsonObject = new JSONObject(jsonStr);
			if( jsonObject.getInt("success") == 1 ){
				if(downloadedFresh){
					Utilities.setPref(Utilities.PREF_DEX_JSON_LATEST_NEWS, jsonStr);
					Utilities.setPref(Utilities.PREF_DEX_LAST_UPDT, Utilities.currentUnixTS() );
				}
				info = jsonObject.getJSONObject("data").toString();
			}
			else{
				String msg = jsonObject.getString("error");
				if( msg==null || msg.equals("") ) msg = "Unknown error - J01";
				
				throw new Exception(msg);
			}
		}
		catch(Exception e){
			Utilities.callJSOnWebView("showHtmlMsg('#idLatestNews', 'error', '"+Utilities.safeForJS(String.valueOf(e.getMessage()))+"')");
			if( !silent ) Utilities.showToast("Error parsing server data");
			return;
		}
		
		Utilities.showDebugInfo("Extracted JSON: "+info);
		
		//Get preferences data
		String storedReadIds = Utilities.getPref("latest_read_ids", ",");
		String storedLoadedIds = Utilities.getPref("latest_loaded_ids", ",");
		
		//set preferences data
		String readIds = ",";
		// These lists are rebuilt on each parse, so ids that drop out of the feed are forgotten,
		// along with their read state.
		String loadedIds = ",";
		int itemCount = 0, newItemCount = 0, readItemCount = 0;
		String thatId;
		// Ids are found with a regex on the serialized text, which depends on JSONObject.toString
		// writing them as "id":"value" with no spaces.
		Pattern pattern = Pattern.compile("\"id\":\"(.*?)\"");
		// The matcher scans the original string, so reassigning info inside the loop does not move
		// the search.
		Matcher matcher = pattern.matcher(info);
		while (matcher.find()){
			//Add new state to original data
			thatId = matcher.group(1);
			Utilities.showDebugInfo("Found ID: "+thatId);
			boolean isNew = !storedLoadedIds.contains(","+thatId+",");
			boolean isRead = storedReadIds.contains(","+thatId+",");
			// Example: id 12, already loaded and unread, turns "id":"12" into
			// "id":"12","new":0,"read":0.
			info = info.replace("\"id\":\""+thatId+"\"", "\"id\":\""+thatId+"\",\"new\":"+(isNew?1:0)+",\"read\":"+(isRead?1:0)+"");
			loadedIds += thatId+",";
			if( isRead ) readIds += thatId+",";
			itemCount++;
			if( isNew )
				newItemCount++;
			if( isRead )
				readItemCount++;
		}
		
		//Reset preferences data and store again
		Utilities.setPref("latest_loaded_ids", loadedIds);
		Utilities.setPref("latest_read_ids", readIds);
		
		//Reconstruct summary
		info = info.replace("{\"latest\":", "{\"total\":"+itemCount+",\"new\":"+newItemCount+",\"unread\":"+(itemCount - readItemCount)+",\"latest\":");
		Utilities.showDebugInfo("Prepared JSON: "+info);
		
		Utilities.callJSOnWebView("renderLatestNews('"+Utilities.safeForJS(info)+"');");
	}

	//Newspaper
	public static void loadNewspaper(boolean forceLoad, String dt, String ct, int callingFrom){
		boolean silent;
		
		if( callingFrom == Utilities.CONST_CALLING_FROM_BG )
			silent = true;
		else
			silent = false;
		//reload when forced, when nothing is cached or when the cached data is older than the stored interval
		if( forceLoad == true || 
				Utilities.getPref(Utilities.PREF_DEX_JSON_NEWSPAPER, "").equals("") ||
				Utilities.getPref(Utilities.PREF_DEX_NPP_LAST_UPDT, 0) + Utilities.getPref(Utilities.PREF_DEX_NPP_LAST_UPDT_DIFF, 60) < Utilities.currentUnixTS() ){
			if(Utilities.isConnectedToInternet(Utilities.cxMain)){
				Utilities.showDebugInfo("sending for newspaper...");
				AsyncLoaders.loadNewspaper(Utilities.cxMain, dt, ct, silent);
			}
			else{
				if( !silent ){
					Utilities.showToast("No internet connection!");
					Utilities.callJSOnWebView("showHtmlMsg('#idNPPNews', 'error', 'No internet connection!')");
				}
			}
		}
		else{
			Utilities.parseNewspaper(false, Utilities.getPref(Utilities.PREF_DEX_JSON_NEWSPAPER, ""), silent);
		}
	}
	public static void parseNewspaper(boolean downloadedFresh, String jsonStr, boolean silent){
		String info = "";
		
		try{    
			if( jsonStr==null || jsonStr.equals("") )
				throw new Exception( "Empty json string");
			
			JSONObject jsonObject = new JSONObject(jsonStr);
			if( jsonObject.getInt("success") == 1 ){
				if(downloadedFresh){
					Utilities.setPref(Utilities.PREF_DEX_JSON_NEWSPAPER, jsonStr);
					Utilities.setPref(Utilities.PREF_DEX_NPP_LAST_UPDT, Utilities.currentUnixTS() );
				}
				info = jsonObject.getJSONObject("data").toString();
			}
			else{
				String msg = jsonObject.getString("error");
				if( msg==null || msg.equals("") ) msg = "Unknown error - J01";
				// An error of "NA" is replaced by a fixed readable message, and any other text is
				// shown as sent.
				if( msg.equals("NA") ) 
					throw new Exception("News is not available for this date");
				else
					throw new Exception(msg);
			}
		}
		catch(Exception e){
			Utilities.callJSOnWebView("showHtmlMsg('#idNPPNews', 'error', '"+Utilities.safeForJS(String.valueOf(e.getMessage()))+"')");
			if( !silent ) Utilities.showToast("Error parsing server data");
			return;
		}
		
		Utilities.showDebugInfo("Rendering newspaper pages: "+info);
		Utilities.callJSOnWebView("renderNewspaper('"+Utilities.safeForJS(info)+"');");
	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as offline; this
	 * does not test whether the server is reachable.
	 */
	public static boolean isConnectedToInternet(Context cx){
	    ConnectivityManager conMgr = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	    if (netInfo == null || !netInfo.isConnected()){
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Stored settings go in as raw script, not as quoted strings: prefs_LN_channels becomes the
	 * value of latestPrefs, and prefs_NS_latest (default 0) becomes the latest field of
	 * notifsPrefs. These are the keys WebAppInterface.saveSettings writes for type LN with channel
	 * channels and for type NS with channel latest.
	 */
	public static void loadPrefsOnJS(){
		String js = "";
		
		String latestPrefsJson = Utilities.getPref("prefs_LN_channels", "");
		js += latestPrefsJson.equals("")?"defaultLatestPrefs();":"latestPrefs = "+latestPrefsJson+";";
		js += "notifsPrefs = {\"latest\":"+Utilities.getPref("prefs_NS_latest", "0")+"};";
		Utilities.callJSOnWebView(js);
	}
	
	/**
	 * WebView methods belong on the UI thread, so the script is posted; calls from loader threads
	 * and from JavaScript interface callbacks are queued rather than run in place.
	 */
	public static void callJSOnWebView(String js){
		Utilities.showDebugInfo("JS ("+js.length()+"): "+js);
		Utilities.wvMain.post(new Runnable() {
		    @Override
		    public void run() {
		    	Utilities.wvMain.loadUrl("javascript:"+js);
		    }
		});
	}
	
	public static void showDebugInfo(String msg){
		if( Utilities.IS_DEBUG_MODE ){
			Log.i("tjs", "[DEBUG] "+msg);
		}
	}
	
	/**
	 * Seconds since the epoch, narrowed to int to match the int preference getter and setter used
	 * for timestamps.
	 */
	public static int currentUnixTS(){
		return (int) (System.currentTimeMillis() / 1000);
	}
	public static void showToast(final String msg){
		((Activity)Utilities.cxMain).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	try{ Toast.makeText(Utilities.cxMain, msg, Toast.LENGTH_LONG).show(); }catch(Exception e){}//ignore
		    }
		});
	}
	public static Context getContext(){
		return Utilities.cxMain;
	}
	
	/**
	 * All the typed getters read the same preference file, and SharedPreferences throws
	 * ClassCastException if a key is read as a different type from the one it was stored as.
	 */
	public static String getPref(String key, String defaultValue){
		return Utilities.spMain.getString(key, defaultValue);
	}
	public static void setPref(String key, String value){
		// apply writes to disk asynchronously, but a read right afterwards in the same process
		// already sees the new value in memory.
		SharedPreferences.Editor editor = Utilities.spMain.edit();
		editor.putString(key, value);
		editor.apply();
	}
	public static boolean getPref(String key, boolean defaultValue){
		return Utilities.spMain.getBoolean(key, defaultValue);
	}
	public static void setPref(String key, boolean value){
		SharedPreferences.Editor editor = Utilities.spMain.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	public static int getPref(String key, int defaultValue){
		return Utilities.spMain.getInt(key, defaultValue);
	}
	public static void setPref(String key, int value){
		SharedPreferences.Editor editor = Utilities.spMain.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	//escapes backslashes, quotes, line breaks and percent signs for use inside a single-quoted JS string
	public static String safeForJS(String s){
		// Backslashes are doubled first so that the escapes added by later steps are not doubled
		// again; for example it's becomes it\'s. A percent sign becomes \x25 so the javascript:
		// URL does not read it as a percent escape.
		return s.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029")
				.replace("%", "\\x25");
	}
}
