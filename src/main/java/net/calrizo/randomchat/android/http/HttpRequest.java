/*
 * Base for JSON requests made through AQuery. Subclasses supply a server, port and path, add
 * parameters and headers, and implement onResponse. request builds the URL and sends parameters as
 * a query string for GET or as a form map for POST. The AQuery callback hands every outcome to
 * onResponse together with the HTTP code. The parameter and header maps are created on first put.
 */
package net.calrizo.randomchat.android.http;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class HttpRequest 
{
	public final static int GET = 0;
	public final static int POST = 1;
	
	/**
	 * Equals the HTTP OK code, so a success from the callback and a locally built success compare
	 * equal; RET_ERROR is a local code.
	 */
	public final static int RET_SUCCESS = 200;
	public final static int RET_ERROR = 1;
	
	private Context context;
	private String server;
	private int port;
	private String uri;
	private int method = GET;
	/**
	 * Not called here; GetXconf calls it from onResponse, so it must be set before request.
	 */
	private HttpResponseListener httpResponseListener;
	private Map<String, String> plainHeaders;
	private Map<String, Object> plainParams;
	private AQuery aquery;
	
	protected abstract void onResponse (Object result, int status);
	
	public HttpRequest (Context context, String server, int port, String uri)
	{
		this (context, server, port, uri, GET);
	}
	
	public HttpRequest (Context context, String server, int port, String uri, int method)
	{
		this.context = context;
		this.server = server;
		this.port = port;
		this.uri = uri;
		this.method = method;
	}
	
	/**
	 * Builds a fresh callback per request. A non-200 reply passes AQuery's error text as the
	 * result if there is one, otherwise its status message.
	 */
	private AjaxCallback<JSONObject> getAjaxCallback()
	{
		AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback (String url, JSONObject json, AjaxStatus status)
		    {
		        super.callback (url, json, status);
		        
		        if (status.getCode() == 200) {
		        	HttpRequest.this.onResponse (json, status.getCode());
		        } else {
		        	if (null != status.getError()) {
		        		HttpRequest.this.onResponse (status.getError(), status.getCode());
		        	} else {
		        		HttpRequest.this.onResponse (status.getMessage(), status.getCode());
		        	}
		        }
		    }
		};
		
		// AQuery 0.25.9 takes headers one at a time; no headers set means none sent.
		if (null != plainHeaders) {
			for (Map.Entry<String, String> header: plainHeaders.entrySet()) {
				ajaxCallback.header (header.getKey(), header.getValue());
			}
		}
		return ajaxCallback;
	}
	
	/**
	 * Joins the entries with "&" in HashMap iteration order, with values concatenated as given; an
	 * empty map returns null.
	 */
	private String params2queryString()
	{
		if (true == plainParams.isEmpty())
			return null;
		
		String[] params = ArrayUtils.EMPTY_STRING_ARRAY;
		
		for (Map.Entry<String, Object> entry: plainParams.entrySet()) {
			params = (String[]) ArrayUtils.add (params, entry.getKey() + "" +  entry.getValue());
		}
		
		return StringUtils.join (params, "&");
	}
	
	protected Context getContext()
	{
		return context;
	}
	
	protected HttpResponseListener getHttpResponseListener()
	{
		return httpResponseListener;
	}
	
	protected Map<String, String> getPlainHeaders() 
	{
		return plainHeaders;
	}
	
	protected Map<String, Object> getPlainParams() 
	{
		return plainParams;
	}
	
	protected int getPort() 
	{
		return port;
	}
	
	protected String getServer() 
	{
		return server;
	}
	
	protected String getUri()
	{
		return uri;
	}
	
	protected void putHttpHader (String key, String value)
	{
		if (null == plainHeaders) {
			plainHeaders = new HashMap<String, String>();
		}
		
		plainHeaders.put (key, value);
	}
	
	protected void putHttpPlainParams (String key, Object value)
	{
		if (null == plainParams) {
			plainParams = new HashMap<String, Object>();
		}
		
		plainParams.put (key, value);
	}
	
	public void request()
	{
		// A new AQuery is created on each call.
		aquery = new AQuery (getContext());
		
		String url = server + ":" + Integer.toString (port) + "/" + uri;
		
		if (POST == method) {
			aquery.ajax (url, plainParams, JSONObject.class, getAjaxCallback());
			
			return;
		}
		
		// GET always appends "?" followed by the joined parameters.
		url = url + "?" + params2queryString();
		aquery.ajax (url, JSONObject.class, getAjaxCallback());
	}

	public void setHttpResponseListener(HttpResponseListener httpResponseListener)
	{
		this.httpResponseListener = httpResponseListener;
	}

	protected void setPlainHeaders (Map<String, String> plainHeaders) 
	{
		this.plainHeaders = plainHeaders;
	}
	
	protected void setPlainParams (Map<String, Object> plainParams) 
	{
		this.plainParams = plainParams;
	}
}
