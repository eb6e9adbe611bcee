package net.calrizo.randomchat.android.http;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.b.a_2;
import org.apache.commons.b.b_2;
import org.json.JSONObject;

public abstract class HttpRequest 
{
	public final static int GET = 0;
	public final static int POST = 1;
	
	public final static int RET_SUCCESS = 200;
	public final static int RET_ERROR = 1;
	
	private Context context;
	private String server;
	private int port;
	private String uri;
	private int method = GET;
	private HttpResponseListener httpResponseListener;
	private Map<String, String> plainHeaders;
	private Map<String, Object> plainParams;
	private AQuery aquery;
	
	protected abstract void HttpResponseListener (Object result, int status);
	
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
	
	private AjaxCallback<JSONObject> getAjaxCallback()
	{
		AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback (String url, JSONObject json, AjaxStatus status)
		    {
		        super.callback (url, json, status);
		        
		        if (status.getCode() == 200) {
		        	HttpRequest.this.HttpResponseListener (json, status.getCode());
		        } else {
		        	if (null != status.getError()) {
		        		HttpRequest.this.HttpResponseListener (status.getError(), status.getCode());
		        	} else {
		        		HttpRequest.this.HttpResponseListener (status.getMessage(), status.getCode());
		        	}
		        }
		    }
		};
		
		return ajaxCallback.headers (plainHeaders);
	}
	
	private String params2queryString()
	{
		if (true == plainParams.isEmpty())
			return null;
		
		String[] params = a_2.c;
		
		for (Map.Entry<String, Object> entry: plainParams.entrySet()) {
			params = a_2.a (params, entry.getKey() + "" +  entry.getValue());
		}
		
		return b_2.a (params, "&");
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
		aquery = new AQuery (getContext());
		
		String url = server + ":" + Integer.toString (port) + "/" + uri;
		
		if (POST == method) {
			aquery.ajax (url, plainParams, JSONObject.class, getAjaxCallback());
			
			return;
		}
		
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
