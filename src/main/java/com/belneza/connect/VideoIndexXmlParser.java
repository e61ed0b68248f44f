/*
 * Downloads a video-index XML document over HTTP, following redirects, and turns each video
 * element for the "android" or "all" device into a Video. android.sax listeners, registered before
 * the stream is fetched, drive the parsing. The root listener rejects documents whose version
 * attribute is missing or does not start with "1.". parse() catches every fetch or parse failure,
 * stores its message in lastError and returns null, so callers check for null and then read
 * getLastError().
 */
package com.belneza.connect;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.belneza.connect.jni.ax.AxLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class VideoIndexXmlParser {
	
	private String lastError;
	
	/**
	 * @return null if no parse() has failed so far, otherwise the error
	 * description of the last failed parse().
	 */
	public String getLastError() {
		return lastError;
	}
	
	public List<Video> parse(final String url) throws UnsupportedVideoIndexVersionException {

		// Initialize the parser to look for the version number. Throw an
		// exception if the version is unsupported. 
		RootElement root = new RootElement("video-index");
		root.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// "1.0" and "1.12" pass; "2.0", "10.1" or a missing attribute throws, which stops
				// the parse.
				String version = attributes.getValue("version");
				if ( null == version || !version.startsWith("1.") )
				{
					throw new UnsupportedVideoIndexVersionException( String.format("Unsupported video index XML version: %s", version) );
				}
			}
		});
	
		// Parse the composite element to add each video to a new list and 
		// return the list when parsing is done. 
		final List<Video> videos = new ArrayList<Video>();
		// Matches only video elements directly under a group element that is directly under the
		// video-index root.
		Element video = root.getChild("group").getChild("video");		
		video.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String deviceType = attributes.getValue("device");
				// The device attribute must match exactly, including case.
				if ( deviceType.equals("android")  || deviceType.equals("all") )
				{
					// Attributes missing from the element come back null and are passed on as
					// null.
					Video v = new Video(attributes.getValue("title"), 
						attributes.getValue("href"), attributes.getValue("resolution"),
						attributes.getValue("helpscreen"),
						attributes.getValue("minversion"), attributes.getValue("maxversion"));
					videos.add(v);
				}
			}
		});
		
		try { /* Fetch and parse the video index XML.
			 */
			InputStream in = getInputStream(url);
			try {
				// The stream is decoded as UTF-8 whatever charset the server declares.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} finally {
				// A failed close is ignored so that it cannot replace the parse outcome.
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			
		} catch (Exception e) {
			// The version exception from the root listener lands here too, so parse() returns null
			// instead of throwing it, and the partly filled list is dropped.
			lastError = e.getLocalizedMessage();
			AxLog.e("VideoIndexXmlParser.parse(): Failed. Exception when trying to parse video index XML. url=%s e=%s\n", url, e.toString());
			return null;
		}		
		
		return videos;
	}
	
	private InputStream getInputStream(String urlString) {
		
		try {
	        URL url = new URL(urlString);  
	        
			HttpURLConnection httpConnection = 
				(HttpURLConnection)URLConnectionInstrumentation.openConnection(url .openConnection());
	        // The 30000 ms connect timeout is set on this first connection object.
	        httpConnection.setConnectTimeout(30000);

	        int responseCode = httpConnection.getResponseCode();
	        // Follows 301, 302 and 303 with no limit on the number of hops; new URL(location) does
	        // not resolve relative paths, so a relative Location fails with MalformedURLException.
	        while (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
	                responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
	                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
	        	
	        	String location = httpConnection.getHeaderField("Location");
	            URL next = new URL(location);
	                
				httpConnection = 
						(HttpURLConnection)URLConnectionInstrumentation.openConnection(next.openConnection());

	            responseCode = httpConnection.getResponseCode();
	        
	        }
	        
	        // For an error status, HttpURLConnection throws IOException here, which is wrapped
	        // like the other exceptions.
	        return httpConnection.getInputStream();
	        
		} catch (MalformedURLException e) {
			// Checked exceptions are rethrown unchecked, so parse()'s catch handles them and
			// getInputStream needs no throws clause.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    	
	}
	
	/**
	 * It is unchecked so it can escape StartElementListener.start, which declares no checked
	 * exceptions.
	 */
	public static class UnsupportedVideoIndexVersionException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		
		public UnsupportedVideoIndexVersionException() {
			super();
		}
		
		public UnsupportedVideoIndexVersionException(String message) {
			super(message);
		}
		
		public UnsupportedVideoIndexVersionException(Throwable cause) {
			super(cause);
		}
		
		public UnsupportedVideoIndexVersionException(String message, Throwable cause) {
			super(message,cause);
		}

	};
}
