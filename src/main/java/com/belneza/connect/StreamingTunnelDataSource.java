/*
 * Opens an HTTP GET stream to a URL over a tunnel connection object and hands out the response
 * body for reading. connect() takes the request path from the stored URL, sends an HTTP/1.1
 * request through the Apache request executor and its interceptor chain, and keeps the response
 * entity's stream in mContent. read() then pulls bytes from that stream, and disconnect() closes
 * the stream and the connection. A 301 with a Location header replaces the stored URL and path and
 * causes one more attempt, so there are at most two attempts. Any exception inside an attempt
 * leaves connect() as an IOException that wraps it.
 */
package com.belneza.connect;

import android.util.Log;

import com.belneza.connect.jni.ax.AxFlowHttpClientConnection;
import com.belneza.connect.jni.ax.AxHTTPClientAndroidObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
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

final public class StreamingTunnelDataSource {
  final static String TAG = "StreamingDataSource";

  /**
   * Body stream of the latest response; it is null until an attempt returns an entity, and read()
   * needs it set.
   */
  private InputStream mContent = null;
  /**
   * A new connection is built on each attempt; disconnect() closes it.
   */
  private AxFlowHttpClientConnection mConnection = null;
  /**
   * Absolute URL to fetch; a 301 overwrites it with the resolved Location, so after connect() it
   * holds the last URL requested.
   */
  private String mSourceUrl;

  public
  StreamingTunnelDataSource(String url)
  {
    mSourceUrl = url;
  }

  public void
  connect() throws IOException 
  {
    final AxHTTPClientAndroidObject.HTTPResponse result = new AxHTTPClientAndroidObject.HTTPResponse();
    final BasicHttpParams params = new BasicHttpParams();
    // Requests use HTTP/1.1 with no Expect: 100-continue handshake, no stale-connection check and
    // a 40960-byte socket buffer; both attempts reuse the same params object.
    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
    params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
    params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 40960);
    HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
    BasicHttpProcessor basichttpprocessor = new BasicHttpProcessor();
    basichttpprocessor.addInterceptor(new RequestContent());
    basichttpprocessor.addInterceptor(new RequestTargetHost());
    basichttpprocessor.addInterceptor(new RequestConnControl());
    basichttpprocessor.addInterceptor(new RequestUserAgent());
    basichttpprocessor.addInterceptor(new RequestExpectContinue());
    // The context carries the connection and target host to the executor and interceptors; both
    // attempts share it, and each attempt overwrites those attributes.
    HttpContext httpcontext = new BasicHttpContext();
    // Request target is the path part of the source URL
    String newTarget = mSourceUrl.toString();
    String redirectTarget = null;
    int split_index = mSourceUrl.indexOf("//");
    if (split_index != -1) {
      split_index = mSourceUrl.indexOf("/", split_index + 2);
      if (split_index != -1) {
        newTarget = mSourceUrl.substring(split_index, mSourceUrl.length());
      }
    }
    // The counter goes down from 2, so the request is sent at most twice: once to the first URL
    // and once to a single redirect.
    for (int redirectCount = 2; redirectCount > 0; redirectCount--) {
      try {
        URI mURI = new URI(mSourceUrl);
        // Closes the stream and connection of the previous attempt before they are replaced.
        disconnect();
        mContent = null;
        mConnection = new AxFlowHttpClientConnection(mURI.getScheme());
        HttpHost httphost = new HttpHost(mURI.getHost(), mURI.getPort());
        // RequestTargetHost reads HTTP_TARGET_HOST from the context to write the Host header;
        // getPort() is -1 when the URL names no port.
        httpcontext.setAttribute(ExecutionContext.HTTP_CONNECTION,
                mConnection);
        httpcontext.setAttribute(ExecutionContext.HTTP_TARGET_HOST, httphost);
        if (!mConnection.isOpen()) {
          int port = mURI.getPort();
          mConnection.bind(mURI.getHost(), port, params);
        }
        mConnection.setSocketTimeout(50000);

        String method = "GET";

        BasicHttpEntityEnclosingRequest ehttpRequest = null;
        ehttpRequest = new BasicHttpEntityEnclosingRequest(method, newTarget);

        // These go into the shared params object as parameters, which is attached to the request
        // and response below; they are not set as request headers.
        params.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
        params.setParameter("Accept", "*/*");
        params.setParameter("Accept-Language", "en-us");
        params.setParameter("Accept-Encoding", "gzip, deflate");
        params.setParameter("Connection", "keep-alive");

        ehttpRequest.setParams(params);
        httpexecutor.preProcess(ehttpRequest, basichttpprocessor, httpcontext);
        HttpResponse httpResponse = httpexecutor.execute(
                ehttpRequest, mConnection, httpcontext);
        httpResponse.setParams(params);
        httpexecutor.postProcess(httpResponse, basichttpprocessor, httpcontext);
        result.responseCode = httpResponse.getStatusLine().getStatusCode();
        result.message = httpResponse.getStatusLine().getReasonPhrase();
        if (result.responseCode == 301 && httpResponse.getFirstHeader("Location") != null) {
          URI location = mURI.resolve(httpResponse.getFirstHeader("Location").getValue());
          mSourceUrl = location.toString();
          redirectTarget = location.getRawPath()
                  + (location.getRawQuery() != null ? "?" + location.getRawQuery() : "");
        }
        HttpEntity entity = httpResponse.getEntity();

        // The body stream of a 301 is kept as well; the next attempt closes it through
        // disconnect().
        if (entity != null) {
          entity.getContentLength();
          mContent = entity.getContent();
        }
        Log.d(TAG, "GET result: " + result);
      } catch (MalformedURLException e) {
        result.exception = e;
        e.printStackTrace();
      } catch (ProtocolException e) {
        result.exception = e;
        e.printStackTrace();
      } catch (IOException e) {
        result.exception = e;
        e.printStackTrace();
      } catch (HttpException e) {
        result.exception = e;
        e.printStackTrace();
      } catch (URISyntaxException e) {
        result.exception = e;
        e.printStackTrace();
      } catch (IllegalArgumentException illegalArgEx) {
        result.exception = illegalArgEx;
        illegalArgEx.printStackTrace();
      } catch (Exception e) {
        result.exception = e;
        e.printStackTrace();
      } finally {
        // Every catch sets result.exception, so any failure ends connect() here as an IOException
        // wrapping it; mContent and mConnection stay as they are for disconnect() to close.
        if (result.exception != null) {
          throw new IOException(result.exception);
        }
      }

      // Only a 301 response leads to another attempt
      if (result.responseCode != 301)
      {
        return;
      }
      // If the second attempt also answers 301, the loop ends and connect() returns normally with
      // that response's body in mContent.
      newTarget = redirectTarget;
    }
  }
 
  public int
  read(byte[] buffer, int offset, int length) throws IOException
  {
    // Returns the number of bytes read, or -1 at end of stream, straight from the body stream.
    return mContent.read(buffer, offset, length);
  }

  public void
  disconnect() throws IOException
  {
    // Closes the body stream before the connection; when neither is set, as before connect(), it
    // does nothing.
    if (mContent != null)
      mContent.close();

    if (mConnection != null)
      mConnection.close();
  }
}
