/*
 * Routes WebView link clicks: mailto links and any URL with a host go to an external ACTION_VIEW
 * activity, while host-less URLs stay in the WebView.
 */
package mim.utilities.news.nawaewaqt;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExWebViewClient extends WebViewClient {
	
	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url)
    {
		boolean blnReqHandled = false;
		
		System.out.println(url);
		// Mail links and URLs with a host are opened outside the app
		if(url.indexOf("mailto:") == 0 || !TextUtils.isEmpty(Uri.parse(url).getHost()))
		{
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        view.getContext().startActivity( intent );
	        blnReqHandled = true;
		}
		
		// Returning false lets the WebView load host-less URLs itself.
		return blnReqHandled;
    }

}
