package com.syvezo.fon;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebPaymentActivity extends com.torsarix.wifi.activity.WebPaymentActivity {
	
	private static final String TAG = com.torsarix.wifi.activity.WebPaymentActivity.class.getCanonicalName();
	
	private String paymentURI;
	
	private WebView browserWebView;
	private TextView headerView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.web_payment);
        
        Intent parameters = getIntent();
        // PayPalCommand.buy sets this value, and it is null when the extra is absent, so nothing
        // is logged in that case.
        paymentURI = parameters.getStringExtra("PaymentURI");
        if (paymentURI != null)
        	Log.d(TAG, String.format("PaymentURI = %s", paymentURI));
        browserWebView = (WebView) findViewById(R.id.payment_webview);
        headerView = (TextView) findViewById(R.id.header_title);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// This loading title stays until onPageFinished replaces it with the credit title.
    	headerView.setText(getString(R.string.loading_payment_gateway));
    	
        WebSettings webSetting = browserWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        
        browserWebView.loadUrl(paymentURI);
        browserWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		headerView.setText(R.string.fon_credit_title);
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		if( url.startsWith("fonapp://")&&url.contains("fon-purchase")){
        			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			startActivity(in);
        			return true;
        		} else {
        			return false;
        		}
        	} 
        	
        	@Override
        	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        		// Refuse to load pages with SSL certificate errors
        		handler.cancel();
        	}

        });
    }
}
