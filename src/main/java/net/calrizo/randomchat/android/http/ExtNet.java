/*
 * Posts purchase and payment-order requests to a JSON HTTP API and turns replies into typed result
 * objects. Each public call fills RequestParams and passes a FUNC_ID to doPostRequest. That method
 * looks up the API path in m_mapFuncInfo, adds app and device headers, shows a cancellable
 * progress dialog and posts asynchronously. When result_code is 0, parseResponse turns result_data
 * into the nested class named in the same map entry and hands it to onSuccess. The handlers shown
 * send every other outcome to onFailure with a message string.
 */
package net.calrizo.randomchat.android.http;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.common.DeviceInfo;
import net.calrizo.randomchat.android.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtNet
{
    /**
     * Overridable through the randomchat.extNetUrl system property. Both URLs are set when the
     * class loads, so a later change to URL_BASE does not reach URL_API.
     */
    public static String URL_BASE = System.getProperty("randomchat.extNetUrl", "https://service.example:8443/");
    public static String URL_API  = URL_BASE + "api/";

    /**
     * Sent as the App-Class header on every request.
     */
    public static int CLASS = 0;

    /**
     * Every id must have an entry in m_mapFuncInfo before doPostRequest uses it, since the lookup
     * result is dereferenced without a check.
     */
    private enum FUNC_ID
    {
        f_buyRChatItem,
        f_getAliPayOrderInfo,
        f_getWeChatPayOrderInfo,
    }

    // --------------------- Add Function Information to this map --------------//
    // FUNC_ID, Pair(api name, response class name)
    HashMap<FUNC_ID, Pair<String, String>> m_mapFuncInfo = null;

    /**
     * Sends user_id and item_type as form fields to buyRChatItemNew; a successful result is an
     * ExtBuyItemResponse.
     */
    public void buyUserItem(Context p_context, int userId, int itemType, OnResponseListener p_responseListener)
    {
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("item_type", itemType);

        doPostRequest(true, p_context, FUNC_ID.f_buyRChatItem, null, params, p_responseListener);
    }

    /**
     * Both payment calls send the same two fields, uid and product_id, and differ only in API path
     * and result class.
     */
    public void getAliPayOrderInfo(Context p_context, int userId, int productId, OnResponseListener p_responseListener)
    {
        RequestParams params = new RequestParams();
        params.put("uid", userId);
        params.put("product_id", productId);

        doPostRequest(true, p_context, FUNC_ID.f_getAliPayOrderInfo, null, params, p_responseListener);
    }

    public void getWeChatPayOrderInfo(Context p_context, int userId, int productId, OnResponseListener p_responseListener)
    {
        RequestParams params = new RequestParams();
        params.put("uid", userId);
        params.put("product_id", productId);

        doPostRequest(true, p_context, FUNC_ID.f_getWeChatPayOrderInfo, null, params, p_responseListener);
    }

    // --------------------- Add Response Class to this file -------------------//
    public static class ResponseResult
    {

    }

    /**
     * Gson fills these public fields by name from result_data, so renaming one changes which JSON
     * key it reads.
     */
    public static class ExtBuyItemResponse extends  ResponseResult
    {
        public int result_code;
        public String result_msg;
        public int GenderItem;
        public int ShowDistItem;
        public int IntervalItem;
        public int Point;
    }

    public static class GetAliPayOrderInfoResponse extends ResponseResult
    {
        public String signed_order_info;
    }

    public static class GetWeChatPayOrderInfoResponse extends ResponseResult
    {
        public String mch_id;
        public String prepay_id;
        public String nonce_str;
        public String timestamp;
        public String sign;
        public String out_trade_no;
    }

    // --------------------------- Response Listener Interface -----------------//
    public interface OnResponseListener
    {
        /**
         * Receives null when the reply has no result_data or the data could not be parsed into the
         * mapped class.
         */
        public abstract void onSuccess(ResponseResult p_result);
        /**
         * statusCode is -1 for server-reported or JSON parse errors; otherwise it is the HTTP
         * status from the library's failure callback.
         */
        public abstract void onFailure(int statusCode, String strMessage);
    }


    /**
     * The second value of each pair must equal the simple name of a nested ResponseResult
     * subclass, because parseResponse loads the class by that name.
     */
    public ExtNet()
    {
        m_mapFuncInfo = new HashMap<FUNC_ID, Pair<String, String>>();
        // Put All Function Information To This Map
        m_mapFuncInfo.put(FUNC_ID.f_buyRChatItem, Pair.create("buyRChatItemNew", "ExtBuyItemResponse"));
        m_mapFuncInfo.put(FUNC_ID.f_getAliPayOrderInfo, Pair.create("getAliPayOrderInfo", "GetAliPayOrderInfoResponse"));
        m_mapFuncInfo.put(FUNC_ID.f_getWeChatPayOrderInfo, Pair.create("getWeChatPayOrderInfo", "GetWeChatPayOrderInfoResponse"));
    }

    /**
     * A non-empty strRequestUrl is appended as an extra path segment. For example, f_buyRChatItem
     * with "x" posts to URL_API + "buyRChatItemNew/x". The three public callers pass null, so they
     * post to the bare API path.
     */
    private void doPostRequest(boolean showProgress, Context p_context, FUNC_ID p_nFuncId, String strRequestUrl, RequestParams params,
                               OnResponseListener p_responseListener)
    {
        // Create HttpClient instance.
        final AsyncHttpClient w_httpClient = new AsyncHttpClient(true, 80, 443);
        // A set, non-empty http.proxyHost routes the request through a proxy, and http.proxyPort
        // must then parse as an integer.
        if(System.getProperty("http.proxyHost") != null && !System.getProperty("http.proxyHost").isEmpty())
        {
            // Exist proxy
            w_httpClient.setProxy(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
        }
        final ProgressDialog w_dlgProgress = showProgress ? ProgressDialog.show(p_context, null, p_context.getString(AppResources.StringId.msg_please_wait)) : null;
        if(w_dlgProgress != null)
        {
            w_dlgProgress.setCancelable(true);
            w_dlgProgress.setCanceledOnTouchOutside(false);
            // Cancelling the dialog aborts all requests of this client, which is created anew for
            // each call.
            w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if(w_httpClient != null)
                        w_httpClient.cancelAllRequests(true);
                }
            });
        }
        // Create Request Url
        Pair w_Pair = m_mapFuncInfo.get(p_nFuncId);
        String strBaseRequestUrl = URL_API + w_Pair.first.toString();
        if(strRequestUrl != null && strRequestUrl.length() > 0)
            strBaseRequestUrl += "/" + strRequestUrl;

        Log.d("Net HTTP >>> ", strBaseRequestUrl);
        Log.d("Net param >>>", (params == null) ? ("null") : (params.toString()));

        w_httpClient.addHeader("App-Package", p_context.getPackageName());
        w_httpClient.addHeader("App-Class", String.valueOf(CLASS));
        w_httpClient.addHeader("App-Version-Code", String.valueOf(AppUtil.getVersionCode(p_context)));
        w_httpClient.addHeader("App-Version-Name", String.valueOf(AppUtil.getVersionName(p_context)));
        w_httpClient.addHeader("App-Did", DeviceInfo.getInstance(p_context).getDeviceId());
        // Computed per request, so it carries the current time; it can be null when AuthUtil
        // fails.
        w_httpClient.addHeader("App-X-Authorization", AuthUtil.getAppXAuth(p_context));

        // Timeout in milliseconds, here 10 seconds.
        w_httpClient.setTimeout(10000);
        w_httpClient.post(strBaseRequestUrl, params, new AlwaysAsyncJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if (w_dlgProgress != null)
                    w_dlgProgress.dismiss();
                // We have received json response data success.
                try
                {
                    // A missing result_code throws JSONException and is reported as a parse error.
                    int nResultCode = response.getInt("result_code");
                    if (nResultCode == 0)
                    {
                        // we have success, so parse data.
                        ResponseResult result = null;
                        // A missing or JSON-null result_data still counts as success, with a null
                        // result.
                        if (!response.isNull("result_data"))
                        {

                            JSONObject jReceived = response.getJSONObject("result_data");

                            result = ExtNet.this.parseResponse(p_nFuncId, jReceived);
                        }

                        if (p_responseListener != null)
                            p_responseListener.onSuccess(result);
                    }
                    else
                    {
                        // -1 marks an error reported by the server in result_msg rather than an
                        // HTTP status.
                        String strMsg = response.getString("result_msg");
                        if (p_responseListener != null)
                            p_responseListener.onFailure(-1, strMsg);
                    }
                } catch (JSONException e)
                {
                    String strMsg = p_context.getString(AppResources.StringId.msg_jsonparse_error);
                    if (p_responseListener != null)
                        p_responseListener.onFailure(-1, strMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
            {
                // Network Error
                try
                {
                    // Exceptions inside both failure handlers, including ones thrown by the
                    // listener, are swallowed.
                    if (w_dlgProgress != null)
                        w_dlgProgress.dismiss();

                    String strMsg = p_context.getString(AppResources.StringId.msg_network_error);

                    if (p_responseListener != null)
                        p_responseListener.onFailure(statusCode, strMsg);
                } catch (Exception error)
                {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                try
                {
                    if (w_dlgProgress != null)
                        w_dlgProgress.dismiss();

                    String strMsg = p_context.getString(AppResources.StringId.msg_api_error);

                    if (p_responseListener != null)
                        p_responseListener.onFailure(statusCode, strMsg + throwable.getLocalizedMessage());
                } catch (Exception error)
                {
                }
            }
        });
    }

    /**
     * Returns null for a null or JSON-null input, an unmapped id, a mapping without a class name,
     * or any reflection or Gson error. Otherwise Gson fills the nested class "ExtNet$" plus the
     * mapped name, for example ExtNet$ExtBuyItemResponse.
     */
    private ResponseResult parseResponse(FUNC_ID p_nFunctionId, Object p_jResult) throws JSONException {
        if (p_jResult == null || p_jResult == JSONObject.NULL)
            return null;
        JSONObject json = (JSONObject) p_jResult;
        String strJson = json.toString();
        ResponseResult result = null;
        com.google.gson.Gson gson = new com.google.gson.Gson();

        Pair w_Pair = m_mapFuncInfo.get(p_nFunctionId);
        if(w_Pair == null)
            return null;

        if (w_Pair.second == null)
            return null;

        try {
            Class nClass = Class.forName("net.calrizo.randomchat.android.http.ExtNet$" + w_Pair.second.toString());
            result = (ResponseResult) gson.fromJson(strJson, nClass);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // -------------------------------------- Extended HttpResponseHandler -------------------------//
    public abstract class AlwaysAsyncJsonHttpResponseHandler extends JsonHttpResponseHandler
    {
        /**
         * Always reports asynchronous mode, so the library delivers callbacks through a Handler on
         * the thread that created this handler rather than on the request thread.
         */
        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }
    }
}
