/*
 * Performs blocking HTTP GET and POST exchanges and file downloads over
 * AxFlowHttpClientConnection. Each request is driven by hand through an Apache HttpCore request
 * executor, interceptor chain and context rather than a ready-made client. get and post pass to
 * doGetRequest and doPostRequest, store the returned HTTPResponse in lastHTTPResponse and hand
 * back only its body text. Both request methods run at most two passes, so that one 301 or 302
 * redirect can be followed, and close the connection after every pass. Each pass is reported to
 * New Relic under a url whose host gets a "tunnel." prefix. The instance field m_connection holds
 * the connection of the pass in progress, and that is what cancel() shuts down; downloadImage is
 * static and uses its own local connection.
 */
package com.belneza.connect.jni.rastunnel;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.NewRelic;
import com.belneza.connect.DownloadServiceDelegate;
import com.belneza.connect.jni.ax.AxFlowHttpClientConnection;
import com.belneza.connect.jni.ax.AxHTTPClientAndroid;
import com.belneza.connect.jni.ax.AxHTTPClientAndroidObject;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;

/**
 * Implements the get, post and cancel hooks of AxHTTPClientAndroidObject, plus a static downloader
 * that does not touch instance state.
 */
public class SyncHttpTunnel extends AxHTTPClientAndroidObject {


	
	final static String TAG = "JNI";
	static public boolean isCancelled = false;
	
	/**
	 * Replaced at the start of every pass of doGetRequest and doPostRequest, so cancel() acts on
	 * whichever pass is running when it is called.
	 */
	AxFlowHttpClientConnection m_connection = null;
	
	@Override
	public String get(AxHTTPClientAndroid http_client, String url) {
		// lastHTTPResponse is overwritten on every call, so the status code, reason phrase and any
		// caught exception of only the latest get or post remain available after the body is
		// returned.
		lastHTTPResponse = doGetRequest(http_client, url);
		return lastHTTPResponse.result;
		
	}	
	
	@Override
	public String post(AxHTTPClientAndroid http_client, String url,
			String postString, String token, String text, boolean isCasGetTicket, long eventId) {
		lastHTTPResponse = doPostRequest(http_client, url, postString, token, text, isCasGetTicket,  eventId);
		return lastHTTPResponse.result;
	}

	
	/**
	 * Failures never throw here; the caught exception is stored in result.exception. A 301 or 302
	 * response with a Location header triggers one more pass to the resolved location, and the
	 * HTTPResponse of the last pass is returned.
	 */
	public HTTPResponse doGetRequest(AxHTTPClientAndroid http_client, String url) {		
			HTTPResponse result = new HTTPResponse();	

		    // Set up the HTTP protocol parameters
	    HttpParams params = new BasicHttpParams();
	    // One params object serves every pass, so entries added inside the loop are still present
	    // during a redirect pass.
	    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    params.setBooleanParameter("http.connection.stalecheck", false);
	    params.setIntParameter("http.socket.buffer-size", 40 * 1024);
	    // This 30000 ms connect timeout is set only for GET; the POST and download params set
	    // none.
	    params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000); 

	    // Set up the HTTP request executor and HTTP context
	    HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
	    // preProcess runs these interceptors in the order added. RequestTargetHost reads the
	    // target host from the context, so that attribute must be set before preProcess is called.
	    BasicHttpProcessor httpproc = new BasicHttpProcessor();
	    httpproc.addInterceptor(new RequestContent());
	    httpproc.addInterceptor(new RequestTargetHost());
	    httpproc.addInterceptor(new RequestConnControl());
	    httpproc.addInterceptor(new RequestUserAgent());
	    httpproc.addInterceptor(new RequestExpectContinue());
	    HttpContext context = new BasicHttpContext();
	    

	    String path = url;
	    int publicIndex = url.indexOf("//");
        if (publicIndex != -1)            
        {
        	publicIndex = url.indexOf("/", publicIndex + 2);
        	if ( publicIndex != -1)
        		path = url.substring(publicIndex, url.length());
        }
        
	    String redirectLocation = null;
	    // Allows two passes at most. The count drops to 1 after the first pass and stays positive
	    // only for a redirect, then reaches 0 after the second pass, so a second redirect response
	    // is returned without being followed.
	    int retryCount = 2;
	    
	    do {
	    	// Taken per pass, so a redirect pass is timed on its own.
	    	long request_time = System.currentTimeMillis();
		    long received_bytes = 0;
	        try {
	        	URI uri = new URI(url);
	            
	        	    // 1. Open connection, create http connection
	        		m_connection = new AxFlowHttpClientConnection(uri.getScheme());
	        		// URI.getPort() gives -1 when the url names no port, and that value is passed
	        		// on unchanged to HttpHost and bind.
	        		HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort());
	        		// 2. Bind created http connection to http context
		        	context.setAttribute(ExecutionContext.HTTP_CONNECTION, m_connection);
		        	// The connection and target host replace the previous pass's entries in the
		        	// shared context.
		        	context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);	        	
		        	// 3. Bind to socket in http connection
	        		if (!m_connection.isOpen()) 
	        			m_connection.bind(uri.getHost(), uri.getPort(), params);
	        		
	            // Create new http request string
	            HttpEntityEnclosingRequest request= new BasicHttpEntityEnclosingRequest("GET", path);
	            // These are stored as entries in params, which the request and the response then
	            // carry through setParams.
	            params.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
	            params.setParameter("Accept", "*/*");
				params.setParameter("Accept-Language", "en-us");
				params.setParameter("Accept-Encoding", "gzip, deflate");
				params.setParameter("Connection", "keep-alive");

	            request.setParams(params);

	            // Execute http request
	            httpexecutor.preProcess(request, httpproc, context);
	            // Sends the request and reads the status line and headers on m_connection, which
	            // was bound just above.
	            HttpResponse response = httpexecutor.execute(request, m_connection, context);
	            response.setParams(params);
            
	            httpexecutor.postProcess(response, httpproc, context);
	            result.responseCode = response.getStatusLine().getStatusCode();
                result.message = response.getStatusLine().getReasonPhrase();

				// HttpEntity.getContentLength() returns -1 when the length is unknown, and that
				// value is what goes to New Relic as received bytes.
				received_bytes = response.getEntity().getContentLength();
	            // Reads the whole body into a String. This must happen before the connection is
	            // closed below, because the entity streams from that connection.
	            result.result = EntityUtils.toString(response.getEntity());
	            // Location may be relative, so it is resolved against the uri of this pass before
	            // it is used as the next url.
	            if (response.getLastHeader("Location") != null && 
	            		(result.responseCode == 301 || result.responseCode == 302))
	            	redirectLocation = uri.resolve(response.getLastHeader("Location").getValue()).toString();
	            
	            	            
	            Log.d(TAG, "GET result: " + result);
	            // The finally block closes the connection again, so a pass that throws before this
	            // line still releases it.
	            m_connection.close();
	
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	            result.exception = e;
	        } catch (ProtocolException e) {
	            e.printStackTrace();
	            result.exception = e;
	        } catch (IOException e) {
	            e.printStackTrace();
	            result.exception = e;
	        } catch (HttpException e) {
	            e.printStackTrace();
	            result.exception = e;
	        } catch (URISyntaxException e) {
				e.printStackTrace();
				result.exception = e;
			} catch (IllegalArgumentException e) {
	            e.printStackTrace();
	            result.exception = e;
	        } catch (Exception e) {
	            e.printStackTrace();
	            result.exception = e;
	        } finally {
	            try {
	                if (m_connection != null)
	                    m_connection.close();
	            } catch (IOException e) {}
	            // A break inside finally leaves the loop at once. This skips the New Relic report
	            // and the redirect step for this pass, and result is returned as it stands.
	            if (http_client.isCancelled())
	                break;
	        }	
	
	        long response_time = System.currentTimeMillis();
	        // Reports under the url of the current pass, so a followed redirect is recorded under
	        // the redirect target; doPostRequest uses the first url instead.
	        String tunnelurl = makeTunnelUrlForNewRelicReporting(url);
	
	        // result is created once before the loop, so the success branch depends only on
	        // whether this pass recorded an exception.
	        if (result != null && result.exception == null) {
	            NewRelic.noticeHttpTransaction(tunnelurl,  Integer.toString(result.responseCode), (int)request_time, response_time, 0, received_bytes, result.result.length());
	        } else {
	            try {
					// Any exception thrown by the failure report is dropped, so reporting cannot
					// change what the caller receives.
					NewRelic.noticeNetworkFailure(tunnelurl, request_time, response_time, result.exception);
	            } catch (Exception e) {}
	        }
	        
	        --retryCount;
	        
	        // Recomputing path here is needed because the loop builds the request from path, not
	        // from url.
	        if ((result.responseCode == 301 || result.responseCode == 302) && redirectLocation != null) {
	        	AxLog.d("SyncHttpTunnel.doGetRequest(): Following redirect. location=%s result.responseCode=%d\n", redirectLocation,  result.responseCode);
	        	url = redirectLocation;
	    		
		        // The previous path is kept when the location has none
		        publicIndex = url.indexOf("//");
		        if (publicIndex != -1)            
		        {
		        	publicIndex = url.indexOf("/", publicIndex + 2);
		        	if ( publicIndex != -1)
		        		path = url.substring(publicIndex, url.length());
		        }
	        	
	        } else {
	        	// Any other outcome, including a caught exception, ends the loop after this pass.
	        	retryCount = 0;
	        }
	        
	    } while (retryCount > 0);
        
        
        return result;
	}



	/**
	 * postString is the request body, or a file path when isCasGetTicket is set. A non-empty token
	 * selects the SOAP header set and becomes SOAPAction. eventId is used only for the upload-log
	 * updates made when isCasGetTicket is set.
	 */
	public HTTPResponse doPostRequest(AxHTTPClientAndroid http_client, String url, String postString, String token, String text, boolean isCasGetTicket, long eventId) {
	
		HTTPResponse result = new HTTPResponse();	
		
        // Set up the HTTP protocol parameters
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        params.setBooleanParameter("http.connection.stalecheck", false);
        params.setIntParameter("http.socket.buffer-size", 40 * 1024);

        // Set up the HTTP request executor and HTTP context
        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
        HttpContext context = new BasicHttpContext();
        // Cleared by the first pass that gets through execution without an exception, and never
        // set back, so a later failed redirect pass does not mark the upload as failed.
        boolean isUploadFailure = true;
		String redirectLocation = null;
	    int retryCount = 2;
	    // New Relic reporting always uses the originally requested url
	    String firstUrl = url;
	    
	    do {
	    	long content_length = 0;
		    long request_time = 0;
		    long received_bytes = 0;
	        // A null or empty token keeps the non-SOAP header sets.
	        boolean isSoap = token != null && token.length() != 0;
	    
	        try { 
	        	request_time = System.currentTimeMillis();
	        	if (isCasGetTicket) {
	                // Records 0 for eventId at the start of every pass, 3 once the entity is
	                // built, and 8 or 6 after the loop.
	                AxUtils.axUpdateEventForUploadLog(eventId, 0);
				}
	            URI uri = new URI(url);
	            // Setup the connection	        	
	            // CAS ticket and update requests use a different connection mode
	            boolean isCas = postString.contains("casUadTicketIn") || postString.contains("casUpdateCas");
	            // The second argument is 5 for the matched requests and 0 for all others.
	            m_connection = new AxFlowHttpClientConnection(uri.getScheme(), isCas ? 5 : 0);
	            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort());
				// 2. Bind created http connection to http context
	        	context.setAttribute(ExecutionContext.HTTP_CONNECTION, m_connection);
	        	context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);	        	
	        	// 3. Bind to socket in http connection
        		if (!m_connection.isOpen()) 
        			m_connection.bind(uri.getHost(), uri.getPort(), params);

	        	// Create new http request string
	        	int landenLength = 0;
	        	File f = null;
	        	if (isCasGetTicket) {
	        		f = new File(postString);
	        		// File.length() returns 0 for a missing file, and the long result is narrowed
	        		// to int for the Content-Length entry.
	        		landenLength = (int)f.length();
	        	} else
	        	{
	        		landenLength = postString.getBytes().length;
	        	}
				// Only path and query form the request target; scheme, host and port come from the
				// connection and targetHost. Because this is rebuilt from uri on every pass, a
				// redirect needs no separate path step.
				HttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", uri.getQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getQuery());
                   				
				// Request header 
				if (!isSoap)
				{
					if (isCasGetTicket) {
						params.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
						params.setParameter("Content-Length", "" + Integer.toString(landenLength));
						params.setParameter("Accept", "*/*");
						params.setParameter("Accept-Language", "en-us");
						params.setParameter("Accept-Encoding", "gzip, deflate");
						params.setParameter("Connection", "keep-alive");
						params.setParameter("subject", text);
						// The file is sent unchanged as the body with this content type, so its
						// bytes must already be in that form.
						FileEntity fe = new FileEntity(f, "multipart/form-data;boundary=aA098F");
						request.setEntity(fe);
					}
					else 
					{
					    params.setParameter("Content-Length", "" + Integer.toString(landenLength));
						params.setParameter("Accept", "application/json, text/xml");
						params.setParameter("Content-type", "text/xml; charset=utf-8");
						params.setParameter("Connection", "close");
						params.setParameter("Host", uri.getHost());
						request.setEntity(new StringEntity(postString, "UTF-8"));
					}					
				}
				else
				{
					params.setParameter("User-Agent", "gSOAP/2.7");
					params.setParameter("Content-type", "text/xml; charset=utf-8");
					params.setParameter("Connection", "close");
					params.setParameter("SOAPAction", token);
					request.setEntity(new StringEntity(postString, "UTF-8"));
				}
	 
				// Taken from the entity that was set, and reported to New Relic as bytes sent.
				content_length = request.getEntity().getContentLength();
				
				if (isCasGetTicket) {
	                AxUtils.axUpdateEventForUploadLog(eventId, 3);
				}
				
				request.setParams(params);
	            // Execute http request
	            httpexecutor.preProcess(request, httpproc, context);
	            HttpResponse response = httpexecutor.execute(request, m_connection, context);
	            response.setParams(params);

	            httpexecutor.postProcess(response, httpproc, context);
	            result.responseCode = response.getStatusLine().getStatusCode();
	            result.message = response.getStatusLine().getReasonPhrase();
	            
	            received_bytes = response.getEntity().getContentLength();
	            result.result = EntityUtils.toString(response.getEntity());

	            if (response.getLastHeader("Location") != null && 
	            		(result.responseCode == 301 || result.responseCode == 302)) {
	            	redirectLocation = uri.resolve(response.getLastHeader("Location").getValue()).toString();
	            	AxLog.d("SyncHttpTunnel.doPostRequest(): Redirect. location=%s result.responseCode=%d\n", redirectLocation, result.responseCode);
	            }
	            	            
	            m_connection.close();
	            	            
	            // Reached only when every step above succeeded for this pass.
	            isUploadFailure = false;
	
	        } catch (MalformedURLException e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): MalformedURLException. e=%s\n", e);
	            result.exception = e;
	        } catch (ProtocolException e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): ProtocolException. e=%s\n", e);
	            result.exception = e;
	        } catch (IOException e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): IOException. e=%s\n", e);
	            result.exception = e;
	        } catch (HttpException e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): HttpException. e=%s\n", e);
	            result.exception = e;
	        } catch (URISyntaxException e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): URISyntaxException. e=%s\n", e);
	            result.exception = e;
	            e.printStackTrace();
			} catch (IllegalArgumentException e) {
				AxLog.w("SyncHttpTunnel.doPostRequest(): IllegalArgumentException. e=%s\n", e);
	            result.exception = e;
	            e.printStackTrace();
	        } catch (Exception e) {
	        	AxLog.w("SyncHttpTunnel.doPostRequest(): Exception. e=%s\n", e);
	            result.exception = e;
	            e.printStackTrace();
	        } finally {
	            try {
	                if (m_connection != null)
	                    m_connection.close();
	            } catch (IOException e) {}
	            // Leaves the loop at once, skipping this pass's report. The upload-log update
	            // after the loop still runs.
	            if (http_client.isCancelled()) {
	                AxLog.i("SyncHttpTunnel.doPostRequest(): Explicitly canceled.\n");
	             	break;
	            }
	        }
	        long response_time = System.currentTimeMillis();
                
            // Uses firstUrl, so both passes of a redirect are reported under the originally
            // requested url.
            String tunnelurl = makeTunnelUrlForNewRelicReporting(firstUrl);

            if (result != null && result.exception == null) {
	           	 NewRelic.noticeHttpTransaction(tunnelurl, Integer.toString(result.responseCode), (int)request_time, response_time, content_length, received_bytes, result.result.length());
            } else {
		           try {
		           	NewRelic.noticeNetworkFailure(tunnelurl, request_time, response_time, result.exception);
		            } catch (Exception e) {}
            }	        
	        
	        --retryCount;
	        
	        if ((result.responseCode == 301 || result.responseCode == 302) && redirectLocation != null) {
	        	AxLog.i("SyncHttpTunnel.doPostRequest(): Following redirect. location=%s result.responseCode=%d\n", redirectLocation,  result.responseCode);
	        	url = redirectLocation;	    	        	
	        } else {
	        	retryCount = 0;
	        }
	        
	    } while (retryCount > 0);
        
        // Records the upload outcome once, after all passes, with 8 on failure and 6 on success.
        if (isCasGetTicket)
        {
        	if (isUploadFailure) {
 				AxLog.w("SyncHttpTunnel.doPostRequest(): Failed to upload file.\n");           
	            AxUtils.axUpdateEventForUploadLog(eventId, 8);
        	}
            else {
   				AxLog.i("SyncHttpTunnel.doPostRequest(): File successfully uploaded.\n");           
	            AxUtils.axUpdateEventForUploadLog(eventId, 6);
        	}
        }
        
        return result;
	}

	/**
	 * Prefixes the first occurrence of the host text with "tunnel.", so a host a.b becomes
	 * tunnel.a.b.
	 */
	protected static String makeTunnelUrlForNewRelicReporting(String url) {
		// Null or empty input is returned as is.
		if (TextUtils.isEmpty(url))
			return url;

		try {
			URI uri = new URI(url);
			String host = uri.getHost();
			// replaceFirst treats host as a regular expression. A url without a host makes getHost
			// return null, and the resulting NullPointerException is caught below, so the url is
			// returned unchanged.
			url = url.replaceFirst(host, "tunnel." + host);
		}
		catch (java.net.URISyntaxException ex)
		{}
		catch (java.lang.NullPointerException ex)
		{}
		
		return url;
	}

	/**
	 * Streams the response body into destFile. It returns 0 when a body was read completely and -1
	 * otherwise. Only an HttpException, a URISyntaxException or a failed close of the file
	 * surfaces as IOException.
	 */
	public static int downloadImage(String url,  File destFile, DownloadServiceDelegate delegate) throws IOException
	{
		int returnendCode = -1;
		// Opened before the try block, so a failure to open destFile propagates directly. The file
		// is created or truncated even when the download then fails.
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(destFile));
		// This local variable shadows the field, so cancel() cannot reach a download in progress.
		AxFlowHttpClientConnection m_connection = null;
		try {
			HttpParams params = new BasicHttpParams();
		    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		    params.setBooleanParameter("http.connection.stalecheck", false);
		    params.setIntParameter("http.socket.buffer-size", 40 * 1024);
			params.setParameter("Accept","*/*");
			params.setParameter("Connection", "keep-alive");
			params.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
			params.setParameter("Accept-Language", "en-us");
			params.setParameter("Accept-Encoding", "gzip, deflate");

		    BasicHttpProcessor httpproc = new BasicHttpProcessor();
		    // Required protocol interceptors
		    httpproc.addInterceptor(new RequestContent());
		    httpproc.addInterceptor(new RequestTargetHost());
		    // Recommended protocol interceptors
		    httpproc.addInterceptor(new RequestConnControl());
		    httpproc.addInterceptor(new RequestUserAgent());
		    httpproc.addInterceptor(new RequestExpectContinue());

		    HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
		    HttpContext context = new BasicHttpContext(null); 
		    URI uri = new URI(url);
	        
		    HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort());
	    
		    m_connection = new AxFlowHttpClientConnection(uri.getScheme());
		    context.setAttribute(ExecutionContext.HTTP_CONNECTION, m_connection);
    		context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);	        	

    		if (!m_connection.isOpen()) 
    			m_connection.bind(uri.getHost(), uri.getPort(), params);
    		
		    // HttpGet built from the full url sends the absolute url in the request line, unlike
		    // doGetRequest, which sends only the path.
		    HttpRequest request = new HttpGet(url);
		    request.setParams(params);
		    httpexecutor.preProcess(request, httpproc, context);
		    HttpResponse response = httpexecutor.execute(request, m_connection, context);
		    response.setParams(params);
		    httpexecutor.postProcess(response, httpproc, context);
		    int fileSize = 0;
			// fileSize stays 0 when the header is missing. A value that does not parse as an int
			// is caught by the general handler below, and the method then returns -1.
			if (response.containsHeader("Content-Length")) { 
				Header[] headers = response.getAllHeaders();
				for (Header h: headers) {
					if ("Content-Length".compareToIgnoreCase(h.getName()) == 0) {
						fileSize = Integer.parseInt(h.getValue());
						break;
					}
				}
			}
			Log.v(TAG, "<< Response: " + response.getStatusLine() + " file lenght:" + fileSize);
		    // The IOException thrown for a non-200 status is caught by the general Exception
		    // handler below, so the caller gets -1 rather than an exception.
		    if (response.getStatusLine().getStatusCode() != 200) {
		    	m_connection.close();
		 		throw new IOException(response.getStatusLine().getReasonPhrase());
		    }	
		    
		    HttpEntity entity = response.getEntity();
		    if (entity != null) {
		    	
		        InputStream instream = entity.getContent();
		        // Copies in chunks of at most 1024 bytes and reports progress after each one. For
		        // example, a body of 2500 bytes read as 1024, 1024 and 452 reports totals of 1024,
		        // 2048 and 2500.
		        byte[] buffer = new byte[1024];
		        int bytesReadTotal = 0;
		        do {
		        	int bytesRead;
		            bytesRead = instream.read(buffer);
		            if (bytesRead == -1) {
		               break;
		            }
		            bos.write(buffer, 0, bytesRead);
		            bytesReadTotal += bytesRead;
		            delegate.progressUpdate(fileSize, bytesReadTotal);
					Log.v(TAG, "<<<<<<<<< Downloaded: " + bytesRead + " size: " + bytesReadTotal); 
		        } while (true);
		        
		    	// In that example the total of 2500 matches the Content-Length, so 0 is returned.
		    	// Without the header, fileSize is 0 and any completed read counts as success; a
		    	// short read leaves -1.
		    	if ((fileSize == 0) || (bytesReadTotal == fileSize))
		            returnendCode = 0;
		    }

		    m_connection.close();
		}
		catch(HttpException ex) {
			ex.printStackTrace();
			// Rewrapped as IOException, so this failure reaches the caller instead of turning into
			// -1.
			throw new IOException(ex.getLocalizedMessage());
		}
		catch(URISyntaxException ex) {
			throw new IOException(ex.getLocalizedMessage());
		} catch (Exception ex) {
			// Any other failure is printed and swallowed, leaving the return value at -1.
			ex.printStackTrace();
		} finally {
			try {
				if (m_connection != null)
					m_connection.close();
			} catch (IOException e) {}
			try {
				// Closing flushes the buffered bytes to destFile, and a failure here is rethrown
				// as IOException.
				bos.close();
			} catch (IOException e) {
				throw new IOException(e.getLocalizedMessage());
			}			
		}

		return returnendCode;
	}
  	
	@Override
	public void cancel() {
		// Works only through the instance field, so it reaches a running get or post; that pass
		// then finishes through its catch and finally blocks.
		if (m_connection != null) {
			try {
				m_connection.shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
