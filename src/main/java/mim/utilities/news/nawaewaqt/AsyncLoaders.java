/*
 * Fetches remote feed data off the UI thread and hands each result to a matching Utilities parser.
 * Each static entry point builds a fresh AsyncTask and starts it. doInBackground opens the HTTP
 * connection and keeps only the first response line in _output. onPostExecute then passes that
 * string (null if the request failed) and the silent flag to Utilities. The silent flag also
 * suppresses the failure toast.
 */
package mim.utilities.news.nawaewaqt;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AsyncLoaders {
	
	/**
	 * Each call creates a new task because an AsyncTask instance can be executed only once; the
	 * call returns at once and parsing happens later on the UI thread.
	 */
	public static void loadLatestNews(Context context, boolean silent)
	{
		new UrlLoaderLatestNews(context, silent).sendRequest();
	}
	
	public static void loadHomeRemote(Context context, boolean silent)
	{
		new UrlLoaderHomeRemote(context, silent).sendRequest();
	}
	
	public static void loadMagazine(Context context, boolean silent)
	{
		new UrlLoaderMagazine(context, silent).sendRequest();
	}
	
	/**
	 * dt and ct must be non-null: an empty string drops that query parameter, while null would
	 * throw from the equals call inside doInBackground, which the IOException handler does not
	 * catch.
	 */
	public static void loadNewspaper(Context context, String dt, String ct, boolean silent)
	{
		new UrlLoaderNewspaper(context, dt, ct, silent).sendRequest();
	}
	
	private static class UrlLoaderNewspaper extends AsyncTask<String, Void, Void>
	{
		
		private Context _context;
		private String _date, _city;
		/**
		 * Stays null unless the request succeeded, and onPostExecute passes it on either way.
		 */
		private String _output;
		private boolean _silent;
		
		private UrlLoaderNewspaper(Context context, String dt, String ct, boolean silent)
		{
			_context = context;
			_date = dt;
			_city = ct;
			_silent = silent;
		}
		
		public void sendRequest()
		{
			this.execute();
		}
		
		@Override
	    protected void onPreExecute() {
		}

	    @Override
	    protected Void doInBackground(String... params)
	    {
	    	try {
	    	    // For dt "d1" and ct "", the query becomes "?dt=d1&ts=" plus the timestamp; each
	    	    // present parameter ends with "&" so ts can always follow.
	    	    URL url = new URL("http://news-feed.example/apps/android/nawaewaqt/and_newspaper.php?" + (_date.equals("") ? "" : ("dt=" + _date + "&")) + (_city.equals("") ? "" : ("ct=" + _city + "&")) + "ts=" + Utilities.currentUnixTS());
	    	    
	    	    URLConnection dc = url.openConnection();
	    	    // Both timeouts are in milliseconds, so a stalled connect or read fails after
	    	    // about five seconds and lands in the catch block.
	    	    dc.setConnectTimeout(5000);
	    	    dc.setReadTimeout(5000);
	    	    BufferedReader inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
	    	    // Only the first line of the response body is kept; any further lines are
	    	    // discarded.
	    	    _output = inputStream.readLine();
	    	    inputStream.close();
	    	} catch (IOException e) {
	    	    // The toast appears only when the caller did not ask for silence; the task still
	    	    // reaches onPostExecute afterwards.
	    	    if(!_silent) Utilities.showToast("Unable to load news!");
	    	}
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void output)
	    {
	    	// Runs on the UI thread after doInBackground returns, with _output possibly null.
	    	Utilities.parseNewspaper(true, _output, _silent);
	    }
	}
	
	private static class UrlLoaderMagazine extends AsyncTask<String, Void, Void>
	{
		
		private Context _context;
		private String _output;
		private boolean _silent;
		
		private UrlLoaderMagazine(Context context, boolean silent)
		{
			_context = context;
			_silent = silent;
		}
		
		public void sendRequest()
		{
			this.execute();
		}

	    @Override
	    protected Void doInBackground(String... params)
	    {
	    	try {
	    		
	    	    String url2open = "http://news-feed.example/apps/android/nawaewaqt/and_nidaemillat.php?ts=" + Utilities.currentUnixTS();
	    	    
	    	    // Unlike the other loaders, this one logs its URL through Utilities before the
	    	    // request.
	    	    Utilities.showDebugInfo("Calling Url: " + url2open);
	    	    URL url = new URL(url2open);
	    	    URLConnection dc = url.openConnection();
	    	    dc.setConnectTimeout(5000);
	    	    dc.setReadTimeout(5000);
	    	    BufferedReader inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
	    	    _output = inputStream.readLine();
	    	    inputStream.close();
	    	} catch (IOException e) {
	    	    if(!_silent) Utilities.showToast("Unable to load magazine data!");
	    	}
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void output)
	    {
	    	Utilities.parseMagazine(true, _output, _silent);
	    }
	}
	
	private static class UrlLoaderLatestNews extends AsyncTask<String, Void, Void>
	{
		
		private Context _context;
		private String _output;
		private boolean _silent;
		
		private UrlLoaderLatestNews(Context context, boolean silent)
		{
			_context = context;
			_silent = silent;
		}
		
		public void sendRequest()
		{
			this.execute();
		}

	    @Override
	    protected Void doInBackground(String... params)
	    {
	    	try {
	    	    URL url = new URL("http://news-feed.example/apps/android/nawaewaqt/and_latest.php?ts=" + Utilities.currentUnixTS());
	    	    URLConnection dc = url.openConnection();
	    	    dc.setConnectTimeout(5000);
	    	    dc.setReadTimeout(5000);
	    	    BufferedReader inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
	    	    _output = inputStream.readLine();
	    	    inputStream.close();
	    	} catch (IOException e) {
	    	    if(!_silent) Utilities.showToast("Unable to load latest news!");
	    	}
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void output)
	    {
	    	Utilities.parseLatestNews(true, _output, _silent);
	    }
	}
	
	private static class UrlLoaderHomeRemote extends AsyncTask<String, Void, Void>
	{
		
		private Context _context;
		private String _output;
		private boolean _silent;
		
		private UrlLoaderHomeRemote(Context context, boolean silent)
		{
			_context = context;
			_silent = silent;
		}
		
		public void sendRequest()
		{
			this.execute();
		}

	    @Override
	    protected Void doInBackground(String... params)
	    {
	    	try {
	    	    // This path sits outside the nawaewaqt folder and sends Utilities.LZ_APP_ID as the
	    	    // id parameter.
	    	    URL url = new URL("http://news-feed.example/apps/android/and_home.php?id=" + Utilities.LZ_APP_ID + "&ts=" + Utilities.currentUnixTS());
	    	    URLConnection dc = url.openConnection();
	    	    dc.setConnectTimeout(5000);
	    	    dc.setReadTimeout(5000);
	    	    BufferedReader inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
	    	    _output = inputStream.readLine();
	    	    inputStream.close();
	    	} catch (IOException e) {
	    	    if(!_silent) Utilities.showToast("Unable to load latest news!");
	    	}
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void output)
	    {
	    	Utilities.parseHomeRemote(true, _output, _silent);
	    }
	}

}
