/*
 * Fetches a URL over HTTP and returns the whole response body as text, or null when any step
 * fails. get hands off to request, which opens the connection through the New Relic
 * instrumentation wrapper, sets a read timeout and fixed headers, reads and logs the body, then
 * disconnects.
 */
package com.belneza.cas.network.android;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AndroidCASHttp {
	
	// Sends a GET request and returns the response body
	String get( String address )
	{
		return request(address,"GET");
	}
	
	// The method argument is ignored; the request is always sent as GET
	String request( String address, String method ) 
	{
		// Stays null if a URL, protocol or I/O exception is caught, so callers get null instead of
		// an exception.
		String casXMLResult = null;
		String line;
		
		HttpURLConnection conn = null;
		BufferedReader stream = null;
		StringBuilder sb;
		{
			try 
			{
				URL casURL = new URL(address);
				
				conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(casURL.openConnection());
			    conn.setRequestMethod("GET");
			    // Only reading is limited to 10 seconds; no connect timeout is set here.
			    conn.setReadTimeout(10000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
				conn.setRequestProperty("Accept","*/*");
			    					
				// Starts the query
				conn.connect();
				stream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				sb = new StringBuilder();
				// readLine strips line terminators, so each line is re-terminated with a newline,
				// e.g. "a\r\nb" becomes "a\nb\n".
				while ((line = stream.readLine()) != null)
					sb.append(line + "\n");
				casXMLResult = sb.toString();
				Log.d("CASHttp", casXMLResult);
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
			catch (ProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			finally 
			{
				// conn is still null when the URL is malformed, hence the check.
				if (conn != null)
					conn.disconnect();
			}
		}
		return casXMLResult;
		
	}
}
