/*
 * Callback that receives a request's final result and status code.
 */
package net.calrizo.randomchat.android.http;

public interface HttpResponseListener
{
	public void finished (Object response, int status);
}
