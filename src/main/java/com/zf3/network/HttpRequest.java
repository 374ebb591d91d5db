/*
 * Holds the settings for one HTTP call, built up by its setters and read by
 * HttpWorker.performRequest when it opens and fills the connection. Headers and parameters are
 * multi-maps created on first add, so their getters return null until something has been added.
 * Unset fields keep Java defaults: no redirects, no SSL option, timeout 0 and no body.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpRequest {
	
	enum Method {
	
		GET,
		POST
		
	}
	
	// Helpers.

	private static <T> void addToMultiMap(HashMap<T, List<T>> map, T key, T value) {
        // Values are appended, not replaced: adding "a"="1" and then "a"="2" keeps both, in order
        // ["1", "2"], and repeated identical values are kept as well.
        List<T> valuesList = map.get(key);
        if(valuesList == null) {
        	valuesList = new ArrayList<T>();
            map.put(key, valuesList);
        }
        valuesList.add(value);
    }

	// Private data.

    private URL url;
    private Method method;
    private HashMap<String, List<String>> headers;
    private HashMap<String, List<String>> parameters;
    private boolean followRedirects;
    private boolean ignoreSslErrors;
    /**
     * Milliseconds, applied to both the connect and read timeouts; the default 0 means no timeout
     * for HttpURLConnection.
     */
    private int timeout;
    /**
     * Raw body, sent only when no parameters were added, since HttpWorker writes parameters in
     * preference.
     */
    private byte[] data;

	// Constructor.

    public HttpRequest(Method method, String address) {
    	this.method = method;
    	
    	try {
			// On a malformed address the exception is logged and url stays null; HttpWorker checks
			// for that before connecting.
			url = new URL(address);
		} catch (MalformedURLException e) {
			ZLog.errorException("Network", String.format("Malformed URL: %s", address), e);
		}
    }
    
    public HttpRequest(int method, String address) {
    	// Integer form for numeric callers: 0 selects GET and every other value POST.
    	this(method == 0 ? Method.GET : Method.POST, address);
    }
    
    // Accessors.
    
    public URL url() {
    	return url;
    }
    
    public Method method() {
    	return method;
    }
    
    public void addHeader(String key, String value) {
    	if (headers == null) {
    		headers = new HashMap<String, List<String>>();
    	}
    	
    	addToMultiMap(headers, key, value);
    }
    
    public HashMap<String, List<String>> headers() {
    	return headers;
    }
    
    public void addParameter(String key, String value) {
    	if (parameters == null) {
    		parameters = new HashMap<String, List<String>>();
    	}
    	
    	addToMultiMap(parameters, key, value);
    }
    
    public HashMap<String, List<String>> parameters() {
    	return parameters;
    }
    
    public void setFollowRedirects(boolean followRedirects) {
    	this.followRedirects = followRedirects;
    }
    
    public boolean followRedirects() {
    	return followRedirects;
    }
    
    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
    	this.ignoreSslErrors = ignoreSslErrors;
    }
    
    public boolean ignoreSslErrors() {
    	return ignoreSslErrors;
    }
    
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }
    
    public int timeout() {
    	return timeout;
    }
    
    public void setData(byte[] data) {
    	this.data = data;
    }
    
    public byte[] data() {
    	return data;
    }
    
}
