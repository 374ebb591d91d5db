/*
 * Executes one HttpRequest over HttpURLConnection and streams the response to native code.
 * performRequest must come first: it opens the connection, applies method, timeouts, headers and
 * redirects, writes the body and connects. Afterwards responseCode, HeaderIterator and readBody
 * read from that same connection, and disconnect releases it. readBody passes each chunk of the
 * body, or of the error body after a failed read, to native onChunk with the caller's handle.
 * cancel sets a flag that ends the read loop between chunks.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpWorker {
	
	/**
	 * Set by performRequest and kept after a failure there, so the status code and error body can
	 * still be read; cleared by disconnect.
	 */
	private HttpURLConnection connection = null;

	private boolean cancelled = false;
	
	// Control of execution.
	
	public void cancel() {
		cancelled = true;
	}
	
	public HttpURLConnection connection() {
		return connection;
	}
	
	// Interface related to HTTP.
	
	public void performRequest(HttpRequest request) {
		try {
			// A malformed address leaves the request without a URL.
			if (request.url() == null)
				throw new IOException("The request has no valid URL.");
			connection = (HttpURLConnection)request.url().openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(request.timeout());
			connection.setReadTimeout(request.timeout());
			
			switch (request.method()) {
			case GET:
				connection.setRequestMethod("GET");
				break;
			case POST:
				connection.setRequestMethod("POST");
				// Output must be enabled before getOutputStream can carry the POST body.
				connection.setDoOutput(true);
				break;
			default:
				throw new IOException("Unsupported HTTP method.");
			}
			
			// Only HTTPS connections whose request sets the flag get their own socket factory and
			// hostname verifier.
			if (connection instanceof HttpsURLConnection && request.ignoreSslErrors()) {
				disableSslVerification((HttpsURLConnection)connection);
			}
			
			connection.setInstanceFollowRedirects(request.followRedirects());
			
			HashMap<String, List<String>> headers = request.headers();
			if (headers != null) {
				for (Entry<String, List<String>> entry : headers.entrySet()) {
					for (String value : entry.getValue())
						connection.addRequestProperty(entry.getKey(), value);
				}
			}
			
			// Parameters take priority over raw data: when both are set, only the form-encoded
			// parameters are written.
			final boolean hasParameters = request.parameters() != null && request.parameters().size() > 0;
			if (hasParameters || request.data() != null) {
				OutputStream stream = connection.getOutputStream();
				DataOutputStream wr = new DataOutputStream(stream);
				if (hasParameters) {
					StringBuilder result = new StringBuilder();
					boolean first = true;
					for(Entry<String, List<String>> entry : request.parameters().entrySet()) {
						for (String value : entry.getValue()) {
							if (first) {
								first = false;
							} else {
								result.append("&");
							}

							// Example: parameter "a" with values "1" and "x y" produces
							// "a=1&a=x+y", since URLEncoder turns spaces into '+'.
							result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
							result.append("=");
							result.append(URLEncoder.encode(value, "UTF-8"));
						}
					}
					// writeBytes keeps only the low byte of each char, which holds here because
					// URLEncoder output is ASCII.
					wr.writeBytes(result.toString());
				} else if (request.data() != null) {
					wr.write(request.data());
				}
				
				wr.flush();
				wr.close();
			}

			connection.connect();
			// Fetching the input stream forces the request and the response headers. An HTTP error
			// status throws here and is logged, leaving the connection for responseCode and
			// readBody.
			connection.getInputStream();
		} catch (IOException e) {
			ZLog.errorException("Network", String.format("HTTP request to %s failed: ", request.url()), e);
		}
	}

	/**
	 * Returns true only when the normal body was read to its end or until cancel. After an
	 * IOException the error body, if any, is forwarded through the same handle, yet the result is
	 * false so callers can tell the two cases apart; it is also false with no connection.
	 */
	public boolean readBody(long handle) {
		if (connection == null)
			return false;
		try {
			readStream(connection.getInputStream(), handle);
		} catch (IOException e) {
			ZLog.errorException("Network", "Read of input stream has failed.", e);
			try {
				final InputStream errorStream = connection.getErrorStream();
				if (errorStream != null) {
					readStream(errorStream, handle);
				}
			} catch (IOException e2) {
				ZLog.errorException("Network", "Read of error stream has failed.", e2);
			} catch (IllegalStateException e2) {
				ZLog.errorException("Network", "Read of error stream has failed.", e2);
			}
			return false;
		}
		return true;
	}
	
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
		connection = null;
	}
	
	/**
	 * Reads up to 2048 bytes per step and reuses the buffer, so onChunk must use or copy the first
	 * length bytes before returning.
	 */
	private void readStream(InputStream in, long handle) throws IOException {
		final byte[] buffer = new byte[2048];
		while(!cancelled) {
			int read = in.read(buffer);
			if (read == -1)
				break;
			
			// Checked again after the blocking read so a chunk arriving just after cancel is not
			// delivered.
			if (!cancelled) {
				onChunk(handle, buffer, read);
			}
		}

		in.close();
	}
	
	private static native void onChunk(long handle, byte[] data, int length);
	
	public int responseCode() {
		// Returns 0 when the code cannot be read, also when no connection was opened.
		int code = 0;
		if (connection == null)
			return code;
		try {
			code = connection.getResponseCode();
		} catch (IOException e) {
			ZLog.errorException("Network", "Read of HTTP response code has failed.", e);
		}
		return code;
	}

	// Helpers.
	
	public class HeaderIterator {
		
		private String currentValue;
		private Iterator<String> values;
		private Iterator<Entry<String, List<String>>> entries;
		private Entry<String, List<String>> currentEntry;
		
		/**
		 * Walks the response headers as flat key/value pairs, fetching the header map on the first
		 * call. Each call moves to the next value, stepping to the next header once the current
		 * one's values run out. A header with an empty value list yields one step with a null
		 * value. Returns false with no connection or no more pairs; call key only after a true
		 * result, as currentEntry starts null.
		 */
		public boolean next() {
			if (entries == null) {
				Map<String, List<String>> headers = connection == null ? null : connection.getHeaderFields();
				if (headers == null)
					return false;

				entries = headers.entrySet().iterator();
			}

			if (values == null || !values.hasNext()) {
				if (!entries.hasNext())
					return false;

				currentEntry = entries.next();
				values = currentEntry.getValue().iterator();

				currentValue = values.hasNext() ? values.next() : null;
			} else {
				currentValue = values.next();
			}

			return true;
		}
		
		public String key() {
			return currentEntry.getKey();
		}
		
		public String value() {
			return currentValue;
		}
		
	}
	
	// Configuring SSL verification.
	
	private static void disableSslVerification(HttpsURLConnection connection) {
		try {
			// Builds a TLS context from the default trust managers, since a null KeyStore selects
			// the system default trust store, and applies it with the default hostname verifier.
			// Any failure is logged and leaves the connection's settings unchanged.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			ZLog.errorException("Network", "HttpsURLConnection: ", e);
		} catch (KeyManagementException e) {
			ZLog.errorException("Network", "HttpsURLConnection: ", e);
		} catch (KeyStoreException e) {
			ZLog.errorException("Network", "HttpsURLConnection: ", e);
		}
	}
	
}
