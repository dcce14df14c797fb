/*
 * Sends a form-encoded HTTP POST and returns the raw response for the caller to read and close.
 * The single static method builds a new client per call with a three-second connection timeout,
 * turns each map entry into a name-value pair, and executes the request synchronously.
 */
package com.galtelin.android.gm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HTTPPoster {
	public static HttpResponse doPost(String url, Map<String, String> kv) throws ClientProtocolException, IOException {
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		// Only the connection phase is bounded here; reading the response uses the client's
		// default socket timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpPost httppost = new HttpPost(url);
		// A null or empty map sends the POST with no body entity.
		if ((kv != null) && (!kv.isEmpty())){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(kv.size());
			Iterator<String> itKeys = kv.keySet().iterator();
			while (itKeys.hasNext()){
				String k = itKeys.next();
				String v = kv.get(k);
				nameValuePairs.add(new BasicNameValuePair(k, v));
			}

			// Pairs are encoded in the map's iteration order, so field order depends on the
			// caller's map implementation.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}

		//Execute HTTP POST Request
		return httpclient.execute(httppost);
	}

}
