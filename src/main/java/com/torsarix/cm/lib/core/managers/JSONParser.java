/*
 * Opens an HTTP connection to the given URL, reads the whole response body as UTF-8 text line by
 * line, and parses it into a JSONObject. Failures in each stage are logged rather than thrown, so
 * the caller gets null when connecting, reading or parsing fails.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Fetches a URL and parses its body as a JSON object.
 * 
 */
public class JSONParser {

	private static final String TAG = JSONParser.class.getCanonicalName();

	
	public static JSONObject getJSONFromUrl(String url) {
		
		String result = "";

		InputStream is = null;
		HttpURLConnection connection = null;
		 try {
             URL newURL = new URL(url);
             connection = (HttpURLConnection) newURL.openConnection();
             is = connection.getInputStream();
         } catch (UnsupportedEncodingException e) {
             DLog.e("Exception", "Exception", e);
         } catch (ClientProtocolException e) {
        	 DLog.e("Exception", "Exception", e);
         } catch (IOException e) {
        	 DLog.e("Exception", "Exception", e);
         }

		try {
			// When opening the connection failed, the stream is still null and this line throws;
			// the catch below logs it, and result stays empty, which then fails to parse.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so a newline is added back; JSON treats it as
				// whitespace.
				sb.append(line + "\n");
			}
			result = sb.toString();
			
			is.close();
		} catch (Exception e) {
			DLog.e("Exception", "Exception", e);
			Log.e("Buffer Error", "Error converting result " + e.toString());

		} finally {
			// Also closes the stream when the read fails.
			if (connection != null) connection.disconnect();
		}

		JSONObject json = null;

		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			Log.e("JSON Parser", result);
			Log.e("JSON Parser", "Error parsing data " + e.toString());

		}

		return json;
	}

}
