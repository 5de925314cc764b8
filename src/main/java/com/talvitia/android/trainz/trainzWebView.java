/*
 * Shows, inside the app, the page whose URL arrives as the launching Intent's data, in a WebView
 * with zoom controls, plugins and JavaScript turned on. The private client keeps every followed
 * link in this same WebView. The Back key walks the page history before falling through to the
 * default handling. Pausing swaps in a placeholder page, and resuming steps back from it.
 */
package com.talvitia.android.trainz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class trainzWebView extends Activity
{
    private WebView webView;
   
    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		System.out.println("trainzWebView onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainzwebview);
        
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new trainzWebViewClient());
        
        Intent intent = getIntent();
        // getDataString returns null when the Intent carries no data URI, and that value is passed
        // on to loadUrl unchanged.
        String url = intent.getDataString();
        launchURL(url);
    }
    
    @Override
    public void onPause() {
    	// Loading this placeholder page on pause adds a history entry, which the goBack call in
    	// onResume then steps back from.
    	webView.loadData("<html><body>The End.</body></html>", "text/html", "utf-8");
    	super.onPause();
		System.out.println("trainzWebView onPause");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		System.out.println("trainzWebView onResume");
    	webView.goBack();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		System.out.println("trainzWebView onDestroy");
    }
    
    public void launchURL(String url)
    {
		System.out.println("trainzWebView launchURL() " + url);
        webView.loadUrl(url);
    }
    
	@Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {      
		// Back is consumed only while there is history to return to; otherwise the default
		// handling runs, which normally finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();        
	        return true;    
	    }    
		
	    return super.onKeyDown(keyCode, event); 
	} 
	
    
	private class trainzWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation in this WebView rather than
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}
    }     

}
