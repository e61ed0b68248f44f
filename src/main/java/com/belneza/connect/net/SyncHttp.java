/*
 * Sends HTTP POST and GET requests through HttpURLConnection and returns the response body as
 * text, with the status code, message and any caught exception kept in an HTTPResponse. The
 * instance get and post overrides store that response in lastHTTPResponse and return its body.
 * doPostRequest sets headers for either a SOAP call or a plain or multipart upload, writes a
 * string or a file, then reads the reply, retrying within fixed budgets. doGetRequest is static
 * and uses a simpler retry loop. The open POST connection sits in m_connection so that cancel()
 * can disconnect it, while the static isCancelled flag and the client's isCancelled() end uploads
 * and reads.
 */
package com.belneza.connect.net;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.belneza.connect.jni.ax.AxHTTPClientAndroid;
import com.belneza.connect.jni.ax.AxHTTPClientAndroidObject;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class SyncHttp extends AxHTTPClientAndroidObject {
	static final String TAG = "CASHttp";
	/**
	 * 12000 ms, used as the connect timeout only after a SocketTimeoutException while opening the
	 * POST request stream.
	 */
	static final int CONN_SOCKET_TIMEOUT = (1000 * 12);
	/**
	 * 10000 ms: the first POST connect timeout and the GET read timeout; multiplied by five it
	 * gives the 50000 ms POST read timeout.
	 */
	static final int CONN_TIMEOUT = (1000 * 10);
	/**
	 * Static, so one flag covers every instance; it is read between file chunks and between
	 * response lines, and nothing here resets it.
	 */
	public static boolean isCancelled = false;
	/**
	 * Holds the POST connection of the attempt in progress; it is cleared at the start of each
	 * attempt and in the finally block, and read by cancel().
	 */
	HttpURLConnection 				m_connection = null;

	/**
	 * Accepts any hostname for any session; both request paths install it on every HTTPS
	 * connection.
	 */
	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

	@Override
	public String get(AxHTTPClientAndroid httpclient, String baseUrl)
	{
		// The client argument is not used; GET cancellation is not checked.
		lastHTTPResponse = doGetRequest(baseUrl);
		return lastHTTPResponse.result;
	}

	public String post(String baseUrl, String dataToSend, String contentType, String desp
                                                        , boolean fileUpload, long eventId)
	{
		// With a null client, only the static isCancelled flag can stop this request.
		return post(null, baseUrl, dataToSend, contentType, desp, fileUpload, eventId);
	}
	@Override
	public String post(AxHTTPClientAndroid httpclient, String baseUrl, String dataToSend, String contentType, String desp
                                                        , boolean fileUpload, long eventId)
	{
		lastHTTPResponse = doPostRequest(httpclient, baseUrl, dataToSend, contentType, desp, fileUpload, eventId)	;
		return lastHTTPResponse.result;
	}

	public HTTPResponse doPostRequest(AxHTTPClientAndroid httpclient, String baseUrl, String dataToSend,
			String contentType, String desp, boolean fileUpload, long eventId)
	{
		// Stays true until a full response body has been read, and picks the upload status
		// reported after the loop.
		boolean fileUploadPartialFail = true;
		int contentLength = 0 ;
		int retries = 2;
		MySSLSocketFactory.NativeSSLSocketFactory mySfct = null;
		int sslRetries = 2;

		HTTPResponse result = new HTTPResponse();

		// is this a SOAP request
		boolean isSoapRequest	= (contentType != null && contentType.length() != 0);

		// One factory per call is shared by all attempts, so a certificate left pending by a
		// failed handshake is still available on the next attempt.
		mySfct = new MySSLSocketFactory.NativeSSLSocketFactory();

		int connectTimeout = CONN_TIMEOUT;

		while( retries > 0 )
		{
			DataOutputStream outputStream = null;

			try
			{
				URL url = null;
				File file = null;
				int			count = 0;
				int 		bufferSize = 128*1024;
				byte[] buffer;

				if (fileUpload)
					AxUtils.axUpdateEventForUploadLog(eventId, 0);

				// baseUrl may already hold a redirect location taken from the previous attempt.
				url = new URL(baseUrl);
				// For HTTPS, dataToSend must be non-null, because it is searched for
				// "casUadTicketIn" to choose which factory mySfct.get returns.
				m_connection = null;

				// Create connection
				if( url.getProtocol().toLowerCase().equals("https") )
				{
					// The default socket factory has to be set before the connection is opened
					if( dataToSend.contains("casUadTicketIn"))
						HttpsURLConnection.setDefaultSSLSocketFactory(mySfct.get(true));
					else
						HttpsURLConnection.setDefaultSSLSocketFactory(mySfct.get(false));
					HttpsURLConnection tempConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
					tempConnection.setHostnameVerifier(DO_NOT_VERIFY);

					m_connection = tempConnection;
				}
				else
				{
					m_connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
				}
				// In upload mode dataToSend is a file path; the long length is cast to int, which
				// wraps for files larger than Integer.MAX_VALUE bytes.
				if (fileUpload) {
					file = new File(dataToSend);
					contentLength = (int)file.length();
				} else {
					// get the content length for the data to be sent
					contentLength = (dataToSend == null) ? 0 : dataToSend.getBytes().length;
				}

				m_connection.setRequestMethod("POST");
				m_connection.setConnectTimeout( connectTimeout );
				m_connection.setReadTimeout(5*CONN_TIMEOUT);

				// Set the header elements
				if(isSoapRequest == false )
				{
					if (fileUpload) {
						m_connection.setRequestProperty("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
						m_connection.setRequestProperty("Content-Type",	"multipart/form-data;boundary=aA098F");
					}

					m_connection.setRequestProperty( "Content-Length", "" + Integer.toString( contentLength ) );
					m_connection.setRequestProperty( "Accept", "*/*" );
					m_connection.setRequestProperty("Accept-Language", "en-us");
					m_connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
					m_connection.setRequestProperty("Connection", "keep-alive");
					if (desp != null)
						m_connection.setRequestProperty("subject", desp);
				}
				else
				{
					// In the SOAP branch, contentType is sent as the SOAPAction value and no
					// Content-Length is set.
					m_connection.setRequestProperty("User-Agent", "gSOAP/2.7");
					m_connection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
					m_connection.setRequestProperty("Connection", "close");
					m_connection.setRequestProperty("SOAPAction", contentType);
				}

				m_connection.setUseCaches (false);
				m_connection.setDoInput(true);
				m_connection.setDoOutput(true);

				// Checked before getOutputStream, which is where the connection is actually made,
				// so a cancelled client never sends anything.
				if (httpclient != null && httpclient.isCancelled()) {
					if( m_connection != null )
						m_connection.disconnect();
					AxLog.i("SyncHttp.doPostRequest(): Explicitly canceled. result=%s\n", result);
					return result;
				}

				// Every failure below leaves outputStream null. The continue then skips the
				// retries-- after the loop body, so each plain failure uses exactly one retry.
				try {
					// Open the request stream
					outputStream = new DataOutputStream( m_connection.getOutputStream());
				} catch( NullPointerException e) {
					// getOutputStream() may throw NullPointerException; retry
					result.exception = e;
					if( m_connection != null )
						m_connection.disconnect();
					m_connection = null;
					if (fileUpload)
						AxUtils.axUpdateEventForUploadLog(eventId, 8);

					// Two attempts in total: the first failure leaves retries at 1, and the second
					// ends the loop.
					if( --retries <= 0)
					{
						AxLog.w("SyncHttp.doPostRequest(): NullPointer - Failed. e=%s\n");
						e.printStackTrace();
					}
					else
					{
						AxLog.d("SyncHttp.doPostRequest(): NullPointer - Attempt failed, retrying. e=%s retries=%d\n", e, retries);
					}
				} catch( SocketTimeoutException sockEx ) {
					// Socket Timeout exception: retry with a longer connect timeout
					connectTimeout = CONN_SOCKET_TIMEOUT;
					if( --retries <= 0)
					{
						AxLog.w("SyncHttp.doPostRequest(): SocketTimeOut - Failed. sockEx=%s\n", sockEx.toString());
					}
					else
					{
						AxLog.d("SyncHttp.doPostRequest(): SocketTimeOut - Attempt failed, retrying. sockEx=%s retries=%d\n", sockEx, retries);
					}
				}catch (IllegalArgumentException ilee) {
					if( --retries <= 0)
					{
						AxLog.w("SyncHttp.doPostRequest(): IllegalArgumentException - Failed.\n");
						ilee.printStackTrace();
					} else {
						// retries must be > 0
						AxLog.w("SyncHttp.doPostRequest(): IllegalArgumentException - Attempt failed, retrying. e=%s retries=%d\n", ilee, retries);
					}
				} catch( Exception e ) {
					// Handshake failures use sslRetries, not retries. On the first failure
					// sslRetries drops from 2 to 1 and the attempt repeats. On the second it
					// reaches 0 and retries is set to 0, which ends the loop.
					if ( (e instanceof SSLHandshakeException) || (e instanceof CertificateException) ) {
						if ( --sslRetries <= 0 ) {
							AxLog.w("SyncHttp.doPostRequest(): Exception - Failed.\n");
							e.printStackTrace();
							retries = 0;
						} else {
							AxLog.w("SyncHttp.doPostRequest(): Exception - Attempt SSL failed, retrying.\n");
							// The server certificate captured by the factory is stored in PEM form
							// through TransMgrApi before the handshake is tried again.
							if( mySfct.getPendingCert() != null )
								// Register the pending server certificate as a local server certificate
								TransMgrApi.addLocalServerCert(CommonUtils.getX509CertInPEMformat(mySfct.getPendingCert()));
						}
					} else {
						if( --retries <= 0)
						{
							AxLog.w("SyncHttp.doPostRequest(): Exception - Failed.\n");
							e.printStackTrace();
						} else {
							// retries must be > 0
							AxLog.w("SyncHttp.doPostRequest(): Exception - Attempt failed, retrying. e=%s retries=%d\n", e, retries);
						}
					}
				}
				if (outputStream == null)
				{
					// The request stream could not be opened: drop the connection and try again
					if( m_connection != null )
						m_connection.disconnect();
					m_connection = null;
					continue;
				}

				// The file is sent in 128 KiB chunks. After each chunk, progress is reported with
				// the running byte count and contentLength.
				if (fileUpload) {
					buffer = new byte[bufferSize];

					DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
					int bytesRead = 0;
					try {
					while (true)
					{
						bytesRead = inputStream.read(buffer, 0, bufferSize);
						if (bytesRead == -1) {
							break;
						}
						// Returning from inside the loop still runs the outer finally, which
						// closes the output stream; result has no body yet.
						if (isCancelled) {
							if (m_connection != null)
								m_connection.disconnect();
							inputStream.close();
							m_connection = null;
							AxLog.i("SyncHttp.doPostRequest(): File upload explicitly canceled. result=%s count=%d dataSize=%d\n", result, count, contentLength);
							return result;
						}
						outputStream.write(buffer, 0, bytesRead);
						count = count + bytesRead;
						// Indicate upload progress
						AxUtils.axUpdateEventForUploadLog(eventId, 3);
						AxUtils.axIndicateProgressForUploadLog(eventId, count, contentLength);
					}
					} finally {
						inputStream.close();
					}
				} else {
					if (contentLength > 0) {
						// Write request data
						outputStream.write(dataToSend.getBytes());
					}
				}

				outputStream.flush();

				// getInputStream throws for 4xx and 5xx statuses, so in those cases the catch
				// blocks below record only the exception.
				BufferedReader in = new BufferedReader(
						new InputStreamReader(m_connection.getInputStream()));

				//code 301 Moved Permanently
				//code 302 Found
				result.responseCode = m_connection.getResponseCode();
				result.message = m_connection.getResponseMessage();
				// HttpURLConnection follows redirects itself unless the protocol changes, so a 301
				// or 302 usually reaches this point when moving between http and https. The new
				// location is used on the next attempt.
				if ((result.responseCode == 301 || result.responseCode == 302)
						&& m_connection.getHeaderField("location") != null) {
					baseUrl = m_connection.getHeaderField("location").trim();
					AxLog.d("SyncHttp.doPostRequest(): Redirect. baseUrl=%s result.responseCode=%d\n", baseUrl, result.responseCode);
				}
				AxLog.d("SyncHttp.doPostRequest(): dataTosend=%d\n", result.responseCode);

				StringBuilder builder = new StringBuilder();
				while ( true )
				{
					String line = in.readLine();
					if ( line == null )
						break;

					// Each line gets a "\n", so a non-empty body always ends with a newline.
					builder.append(line + "\n");

					// A cancel during the read returns before result.result is set.
					if ( isCancelled )
					{
						if( m_connection != null )
							m_connection.disconnect();
						outputStream.close();
						m_connection = null;
						AxLog.i("SyncHttp.doPostRequest(): Explicitly canceled.\n");
						return result;
					}
				}
				result.result = builder.toString();
				fileUploadPartialFail = false;
			}
			catch (MalformedURLException mue)
			{
				result.exception = mue;
				AxLog.w("SyncHttp.doPostRequest(): MalformedURLException. e=%s\n", mue);
			}
			catch (ProtocolException pe)
			{
				result.exception = pe;
				AxLog.w("SyncHttp.doPostRequest(): ProtocolException. e=%s\n", pe);
			}
			catch (IllegalArgumentException ile)
			{
				result.exception = ile;
				AxLog.w("SyncHttp.doPostRequest(): IllegalArgumentException. e=%s\n", ile);
			}
			catch (IOException ioe)
			{
				result.exception = ioe;
				AxLog.w("SyncHttp.doPostRequest(): IOException. e=%s\n", ioe);
			}
			finally
			{
				// Runs on every exit from the attempt, including the early returns and the
				// continue, so the connection is never carried into the next attempt.
				if( m_connection != null )
					m_connection.disconnect();
				m_connection = null;
				if (outputStream != null)
					try {outputStream.close();} catch (IOException e){}
				// Breaking here skips the retry bookkeeping, but the upload status below is still
				// reported.
				if (httpclient != null && httpclient.isCancelled()) {
					AxLog.i("SyncHttp.doPostRequest(): Explicitly canceled.\n");
					break;
				}
			}

			// For managing retries...
			retries--;
			// A non-SOAP request stops after one pass that got this far, even if that pass failed,
			// unless it was redirected. A SOAP request gets a second pass when its body is empty.
			// For example, if the first attempt hits an IOException, retries goes from 2 to 1, the
			// body is still null, and the request runs again.
			if ((!isSoapRequest || ((result.result != null) && (result.result.length() > 0)))
			&& result.responseCode != 301 && result.responseCode != 302)
			{
				retries = 0;
			}
		}
		// Reported once per call, after all attempts, whether the loop ended normally or by a
		// cancel break.
		if (fileUpload) {
			if (fileUploadPartialFail) {
				AxLog.w("SyncHttp.doPostRequest(): Failed to upload file.\n");
				AxUtils.axUpdateEventForUploadLog(eventId, 8);
			} else {
				AxLog.i("SyncHttp.doPostRequest(): File successfully uploaded.\n");
				AxUtils.axUpdateEventForUploadLog(eventId, 6);
			}
		}
		return result;
	}

	@Override
	public void cancel() {
		// Copied to a local first because the request thread may set m_connection to null at the
		// same time.
		HttpURLConnection connection = m_connection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public static String get(String baseUrl) {
		return doGetRequest(baseUrl).result;
	}

	/**
	 * Two attempts at most. No connect timeout is set here, and an HTTPS URL goes through
	 * DO_NOT_VERIFY. Any protocol other than "http" is cast to HttpsURLConnection.
	 */
	public static HTTPResponse doGetRequest(String baseUrl) {
		int retries = 2;
		HTTPResponse result = new HTTPResponse();
		while (retries > 0) {
			HttpURLConnection connection = null;
			try {
				// Create connection
				URL url = new URL(baseUrl);
				if( url.getProtocol().equals("http") ) {
					connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
				}
				else {
					connection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
					((HttpsURLConnection) connection).setHostnameVerifier(DO_NOT_VERIFY);
				}

				connection.setRequestMethod("GET");
				connection.setReadTimeout(CONN_TIMEOUT);
				connection.setRequestProperty("User-Agent",
						"Mozilla/5.0 ( compatible ) ");
				connection.setRequestProperty("Accept", "*/*");
				// Without output, connect() opens the connection before the response stream is
				// read.
				connection.setDoOutput(false);
				connection.connect();

				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				//code 301 Moved Permanently
				//code 302 Found
				result.responseCode = connection.getResponseCode();
				result.message = connection.getResponseMessage();
				if ((result.responseCode == 301 || result.responseCode == 302)
						&& connection.getHeaderField("location") != null) {
					// The redirect target is fetched on the second attempt, if one remains.
					baseUrl = connection.getHeaderField("location").trim();
				}

				StringBuilder builder = new StringBuilder();

				while (true) {
					String line = in.readLine();
					if (line == null)
						break;
					builder.append(line + "\n");
				}
				result.result = builder.toString();
			} catch (MalformedURLException mue) {
				result.exception = mue;
				mue.printStackTrace();
			} catch (ProtocolException pe) {
				result.exception = pe;
				pe.printStackTrace();
			} catch (IllegalArgumentException illee) {
				result.exception = illee;
				illee.printStackTrace();
			} catch (IOException ioe) {
				result.exception = ioe;
				ioe.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}

			// For managing retries...
			retries--;
			// A retry happens only when the body is empty or the status was 301 or 302. For
			// example, if an IOException occurs on the first try, retries goes from 2 to 1 and the
			// request runs once more.
			if ((result.result != null) && (result.result.length() > 0)
					&& result.responseCode != 301 && result.responseCode != 302)
				retries = 0;
		}
		return result;
	}
}
