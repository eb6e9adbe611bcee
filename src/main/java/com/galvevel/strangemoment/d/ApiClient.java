/*
 * Wraps the app server's JSON-over-HTTP API: each public method packs its arguments into form
 * parameters and passes them, with an ApiMethod constant, to request. request posts them to
 * apiBaseUrl plus the path that the constructor maps for that constant, adding device and app
 * headers and, if asked, a cancellable progress dialog. On a reply whose result_code is 0, request
 * hands result_data to parseResult, which builds the ApiResult subclass for that method. Callers
 * get outcomes only through the asynchronous ApiCallback: onResult with the parsed object, or
 * onError with the server's message or a localized error string. serverUrl, apiBaseUrl and
 * appClass are static and shared by every instance, while the path map belongs to each instance.
 */
package com.galvevel.strangemoment.d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.ChatRecord;
import com.galvevel.strangemoment.model.ContactInfo;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.model.Detail;
import com.galvevel.strangemoment.model.Item;
import com.galvevel.strangemoment.model.Notice;
import com.galvevel.strangemoment.model.Thresholds;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.model.Visitor;
import com.galvevel.strangemoment.util.AppUtils;
import com.galvevel.strangemoment.util.TokenGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields: each call builds its own AsyncHttpClient and response
 * handler, so several requests started from one instance can be in flight together. The only
 * instance field is the path map filled by the constructor.
 */
public class ApiClient {

    //using to the HTTP Requests
    public abstract class AsyncResponseHandler extends JsonHttpResponseHandler {
        /**
         * Returning false tells the library to post onSuccess and onFailure to a Handler on the
         * Looper of the thread that created the handler, instead of running them on the network
         * thread. The callbacks dismiss a ProgressDialog and call into the UI layer, so request
         * should be started from the main thread for them to run there.
         */
        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }
    }

    //using to the class type in the request header
    public static int appClass = 0;

    /**
     * Read from the strangemoment.serverUrl system property when the class loads, falling back to
     * the built-in address. It must end with a slash, because apiBaseUrl appends "api/" to it
     * directly.
     */
    public static String serverUrl = System.getProperty("strangemoment.serverUrl", "https://app-server.example:8443/");
    /**
     * Computed once, during static initialization, from the serverUrl value at that moment.
     * Assigning serverUrl later does not change where requests go unless apiBaseUrl is reassigned
     * as well.
     */
    public static String apiBaseUrl = serverUrl+"api/";

    /**
     * Names each endpoint: request turns a constant into a URL path through methodNames, and
     * parseResult uses it to choose how to read result_data. A new constant needs a matching put
     * in the constructor, or the lookup returns null and string concatenation makes the URL end in
     * the text null.
     */
    enum ApiMethod {
        f_getUpdateInfo,
        f_getMottos,
        f_login,
        f_logout,
        f_signup,
        f_memberLeave,
        f_setUserInfo,
        f_getUserInfoWithDeviceId,
        f_setUserLocation,
        f_setDeviceToken,
        f_checkIn,
        f_getNearUsersPage,
        f_getRecentNearUsersPage,
        f_uploadFile,
        f_createTalk,
        f_getTalks,
        f_deleteTalk,
        f_createContent,
        f_getContents,
        f_deleteContent,
        f_getContentData,
        f_getContentComments,
        f_recommendContent,
        f_createContentComment,
        f_deleteContentComment,
        f_sentMessageWithPoints,
        f_sendGiftInContent,
        f_sendGiftInMessage,
        f_getPointLog,
        f_getPointConsts,
        f_ask,
        f_getInAppAds,
        f_getNotices,
        f_getMatchingValues,
        f_removeBlackOfMatching,
        f_buyRChatItem,
        f_getAliPayOrderInfo,
        f_getWeChatPayOrderInfo
    }

    /**
     * Maps each ApiMethod ordinal to the path segment placed after apiBaseUrl. It is keyed by
     * ordinal(), so lookups must use ordinals of this same enum.
     */
    HashMap<Integer, String> methodNames = null;

    /**
     * Registers a path for all thirty-eight constants. Most paths are the constant's name without
     * the f_ prefix, but f_memberLeave maps to leave, so a server path can't be worked out from
     * the constant name alone.
     */
    public ApiClient() {
        methodNames = new HashMap<Integer, String>();
        methodNames.put(ApiMethod.f_getUpdateInfo.ordinal(), "getUpdateInfo");
        methodNames.put(ApiMethod.f_getNotices.ordinal(), "getNotices");
        methodNames.put(ApiMethod.f_getMottos.ordinal(), "getMottos");
        methodNames.put(ApiMethod.f_login.ordinal(), "login");
        methodNames.put(ApiMethod.f_logout.ordinal(), "logout");
        methodNames.put(ApiMethod.f_signup.ordinal(), "signup");
        methodNames.put(ApiMethod.f_memberLeave.ordinal(), "leave");
        methodNames.put(ApiMethod.f_setUserInfo.ordinal(), "setUserInfo");
        methodNames.put(ApiMethod.f_getUserInfoWithDeviceId.ordinal(), "getUserInfoWithDeviceId");
        methodNames.put(ApiMethod.f_setUserLocation.ordinal(), "setUserLocation");
        methodNames.put(ApiMethod.f_setDeviceToken.ordinal(), "setDeviceToken");
        methodNames.put(ApiMethod.f_checkIn.ordinal(), "checkIn");
        methodNames.put(ApiMethod.f_uploadFile.ordinal(), "uploadFile");
        methodNames.put(ApiMethod.f_createTalk.ordinal(), "createTalk");
        methodNames.put(ApiMethod.f_deleteTalk.ordinal(), "deleteTalk");
        methodNames.put(ApiMethod.f_getTalks.ordinal(), "getTalks");
        methodNames.put(ApiMethod.f_getContents.ordinal(), "getContents");
        methodNames.put(ApiMethod.f_createContent.ordinal(), "createContent");
        methodNames.put(ApiMethod.f_deleteContent.ordinal(), "deleteContent");
        methodNames.put(ApiMethod.f_getContentData.ordinal(), "getContentData");
        methodNames.put(ApiMethod.f_getContentComments.ordinal(), "getContentComments");
        methodNames.put(ApiMethod.f_createContentComment.ordinal(), "createContentComment");
        methodNames.put(ApiMethod.f_deleteContentComment.ordinal(), "deleteContentComment");
        methodNames.put(ApiMethod.f_recommendContent.ordinal(), "recommendContent");
        methodNames.put(ApiMethod.f_sendGiftInContent.ordinal(), "sendGiftInContent");
        methodNames.put(ApiMethod.f_sendGiftInMessage.ordinal(), "sendGiftInMessage");
        methodNames.put(ApiMethod.f_sentMessageWithPoints.ordinal(), "sentMessageWithPoints");
        methodNames.put(ApiMethod.f_getNearUsersPage.ordinal(), "getNearUsersPage");
        methodNames.put(ApiMethod.f_getRecentNearUsersPage.ordinal(), "getRecentNearUsersPage");
        methodNames.put(ApiMethod.f_getPointLog.ordinal(), "getPointLog");
        methodNames.put(ApiMethod.f_getPointConsts.ordinal(), "getPointConsts");
        methodNames.put(ApiMethod.f_ask.ordinal(), "ask");
        methodNames.put(ApiMethod.f_getInAppAds.ordinal(), "getInAppAds");
        methodNames.put(ApiMethod.f_getMatchingValues.ordinal(), "getMatchingValues");
        methodNames.put(ApiMethod.f_removeBlackOfMatching.ordinal(), "removeBlackOfMatching");
        methodNames.put(ApiMethod.f_buyRChatItem.ordinal(), "buyRChatItem");

        methodNames.put(ApiMethod.f_getAliPayOrderInfo.ordinal(), "getAliPayOrderInfo");
        methodNames.put(ApiMethod.f_getWeChatPayOrderInfo.ordinal(), "getWeChatPayOrderInfo");
    }

    //base type of the results handed to ApiCallback
    public static class ApiResult {
    }

    /**
     * Filled only for f_login. status and releaseTime come from the top level of result_data,
     * profile from its nested profile_info object, and the three point values from top-level keys.
     */
    public static class LoginResult extends ApiResult {
        public User profile;
        public int status;
        public String releaseTime;
        public int checkinPoint;
        public int referrerPoint;
        public int contentPoint;
    }

    /**
     * referrerName and referrerPaidPoints may be absent from the reply and then default to the
     * empty string and 0. Unlike LoginResult it carries no contentPoint, status or releaseTime.
     */
    public static class SignupResult extends ApiResult {
        public User profile;
        public String referrerName;
        public int referrerPaidPoints;
        public int checkinPoint;
        public int referrerPoint;
    }

    /**
     * Built for f_getUserInfoWithDeviceId, whose profile keys sit directly in result_data rather
     * than under profile_info.
     */
    public static class UserInfoResult extends ApiResult {
        public User profile;
    }

    public static class SetUserInfoResult extends ApiResult {
        public int points;
    }

    public static class UploadFileResult extends ApiResult {
        public String fileUrl;
    }

    /**
     * paidPoints is 0 when the reply has no paid_points key. talkId and point are required, and a
     * missing one turns the whole reply into a parse error.
     */
    public static class CreateTalkResult extends ApiResult {
        public int talkId;
        public int point;
        public int paidPoints;
    }

    /**
     * After parsing, the list is empty rather than null when the reply has no talks array.
     */
    public static class TalksResult extends ApiResult {
        public ArrayList<Notice> talks;
    }

    public static class NearUsersResult extends ApiResult {
        public ArrayList<User> users;
    }

    public static class RecentNearUsersResult extends ApiResult {
        public ArrayList<Visitor> users;
    }

    /**
     * cauly_interval starts at 20 and keeps that value unless the reply carries its own
     * cauly_interval.
     */
    public static class MottosResult extends ApiResult {
        public ArrayList<String> mottos;
        public int cauly_interval = 20;
    }

    public static class SentMessageResult extends ApiResult {
        public int senderPoint;
    }

    public static class CheckInResult extends ApiResult {
        public int point;
        public int checkinAccum;
        public int purchasedPoint;
    }

    /**
     * Read from capitalized keys (Point, ShowDistItem, GenderItem, IntervalItem). JSON keys are
     * case-sensitive, so the lower-case forms would not match.
     */
    public static class BuyChatItemResult extends ApiResult {
        public int point;
        public int showDistItem;
        public int genderItem;
        public int intervalItem;
    }

    public static class RemoveBlackResult extends ApiResult {
        public int point;
    }

    public static class InAppAdsResult extends ApiResult {
        public ArrayList<ContactInfo> ads;
    }

    /**
     * matchingValues keeps the raw comma-separated text exactly as received, and matchingValueList
     * holds the same numbers parsed in order.
     */
    public static class MatchingValuesResult extends ApiResult {
        public int blackRemoved;
        public String matchingValues;
        public ArrayList<Integer> matchingValueList;
    }

    /**
     * consts is empty when the reply has no consts array. showRchatFeature is required, so a reply
     * without it fails as a parse error even if consts parsed.
     */
    public static class PointConstsResult extends ApiResult {
        public ArrayList<Thresholds> consts;
        public boolean showRchatFeature;
    }

    public static class UpdateInfoResult extends ApiResult {
        public int forceUpdate;
        public String versionName;
        public String link;
        public String updateMsg;
    }

    public static class NoticesResult extends ApiResult {
        public ArrayList<Detail> notices;
    }

    public static class CreateContentResult extends ApiResult {
        public int id;
    }

    /**
     * May hold fewer entries than the server sent, because parseResult drops items whose image is
     * empty or a single space.
     */
    public static class ContentsResult extends ApiResult {
        public ArrayList<ContentItem> contents;
    }

    public static class RecommendContentResult extends ApiResult {
        public int recommends;
    }

    /**
     * comments is read from a nested content_comments object, unlike ContentCommentsResult, which
     * reads comments from the top level.
     */
    public static class ContentDataResult extends ApiResult {
        public String content;
        public int recommendStatus;
        public ArrayList<ChatRecord> comments;
    }

    public static class ContentCommentsResult extends ApiResult {
        public ArrayList<ChatRecord> comments;
    }

    /**
     * Shared by f_sendGiftInContent and f_sendGiftInMessage, which both reply with a single point
     * value.
     */
    public static class SendGiftResult extends ApiResult {
        public int point;
    }

    public static class PointLogResult extends ApiResult {
        public ArrayList<Item> logs;
    }

    public static class AliPayOrderResult extends ApiResult {
        public String signedOrderInfo;
    }

    /**
     * All six values are read as strings and all are required. A missing one makes the reply fail
     * as a parse error, so no partly filled object reaches the caller.
     */
    public static class WeChatPayOrderResult extends ApiResult {
        public String mchId;
        public String nonceStr;
        public String prepayId;
        public String sign;
        public String timestamp;
        public String outTradeNo;
    }

    /**
     * onResult may receive null when result_data is absent or JSON null. For methods with no
     * dedicated parser it receives a bare ApiResult, so callers cast it to the subclass matching
     * the call they made. Error text reaches onError already localized or as sent by the server.
     */
    public interface ApiCallback {
        public void onResult(final ApiResult result);
        public void onError(final String strError);
    }

    /**
     * Chooses the result layout by method through an if-else chain. Keys read with getInt,
     * getString, getDouble, getBoolean or getJSONObject are required: a missing or mistyped one
     * throws JSONException, which request turns into the parse-error message. Keys checked with
     * has() are optional.
     */
    private ApiResult parseResult(ApiMethod method, JSONObject dataInfo)
            throws JSONException {
        // Stays a bare ApiResult for the nine methods with no branch below (logout, leave,
        // setUserLocation, setDeviceToken, deleteTalk, deleteContent, createContentComment,
        // deleteContentComment, ask), so their callers get an object with no fields.
        ApiResult apiResult = new ApiResult();
        if(method==ApiMethod.f_getUpdateInfo){
            UpdateInfoResult result = new UpdateInfoResult();
            // The update fields are all required, so a reply missing force_update, version_name,
            // link or update_msg is reported through onError instead of being passed on partly
            // filled.
            result.forceUpdate = dataInfo.getInt("force_update");
            result.versionName = dataInfo.getString("version_name");
            result.link = dataInfo.getString("link");
            result.updateMsg = dataInfo.getString("update_msg");
            apiResult = result;
        } else if(method==ApiMethod.f_signup){
            SignupResult result = new SignupResult();
            // The two referrer keys are optional and read under has() guards, while the profile
            // and the point keys after them are required.
            if(dataInfo.has("referrer_name"))
                result.referrerName = dataInfo.getString("referrer_name");
            else
                result.referrerName = "";
            if(dataInfo.has("referrer_paid_points"))
                result.referrerPaidPoints = dataInfo.getInt("referrer_paid_points");
            else
                result.referrerPaidPoints = 0;
            result.profile = new User();
            // The profile is nested under profile_info in signup and login replies, so its keys
            // are read from info rather than from dataInfo.
            JSONObject info = dataInfo.getJSONObject("profile_info");
            result.profile.userId = info.getInt("id");
            result.profile.nickname = info.getString("nickname");
            result.profile.sex = info.getInt("sex");
            result.profile.age = info.getInt("age");
            result.profile.motto = info.getString("motto");
            result.profile.photoUrl = info.getString("photo_url");
            result.profile.characterId = info.getInt("character_id");
            // The User status field receives the points value from the reply.
            result.profile.status = info.getInt("points");
            result.profile.latitude =(float)info.getDouble("latitude");
            result.profile.longitude =(float)info.getDouble("longitude");
            result.profile.busy = info.getInt("busy");
            result.profile.roomId = info.getInt("roomid");
            // The notify flags, and isRegularMember below, are true only when the value is exactly
            // 1. For example, 0 or 2 both give false.
            result.profile.notifySound =(info.getInt("notify_sound")==1);
            result.profile.notifyVibrate =(info.getInt("notify_vibrate")==1);
            // checkin_point and referrer_point are read from the top level of result_data, not
            // from profile_info.
            result.checkinPoint = dataInfo.getInt("checkin_point");
            result.referrerPoint = dataInfo.getInt("referrer_point");
            result.profile.isRegularMember =(info.getInt("is_regular_member")==1);
            result.profile.chargeExpireDate = info.getString("charge_expire_date");

            apiResult = result;
        } else if(method==ApiMethod.f_getUserInfoWithDeviceId){
            UserInfoResult result = new UserInfoResult();
            result.profile = new User();
            // Same fields as the signup profile, but read straight from result_data, since this
            // reply has no profile_info wrapper.
            result.profile.userId = dataInfo.getInt("id");
            result.profile.nickname = dataInfo.getString("nickname");
            result.profile.sex = dataInfo.getInt("sex");
            result.profile.age = dataInfo.getInt("age");
            result.profile.motto = dataInfo.getString("motto");
            result.profile.photoUrl = dataInfo.getString("photo_url");
            result.profile.characterId = dataInfo.getInt("character_id");
            result.profile.status = dataInfo.getInt("points");
            result.profile.latitude =(float)dataInfo.getDouble("latitude");
            result.profile.longitude =(float)dataInfo.getDouble("longitude");
            result.profile.busy = dataInfo.getInt("busy");
            result.profile.roomId = dataInfo.getInt("roomid");
            result.profile.notifySound =(dataInfo.getInt("notify_sound")==1);
            result.profile.notifyVibrate =(dataInfo.getInt("notify_vibrate")==1);
            result.profile.isRegularMember =(dataInfo.getInt("is_regular_member")==1);
            result.profile.chargeExpireDate = dataInfo.getString("charge_expire_date");

            apiResult = result;
        } else if(method==ApiMethod.f_login){
            LoginResult result = new LoginResult();
            // status and release_time sit at the top level of the login reply, beside
            // profile_info.
            result.status = dataInfo.getInt("status");
            result.releaseTime = dataInfo.getString("release_time");
            result.profile = new User();
            JSONObject info = dataInfo.getJSONObject("profile_info");
            result.profile.userId = info.getInt("id");
            result.profile.nickname = info.getString("nickname");
            result.profile.sex = info.getInt("sex");
            result.profile.age = info.getInt("age");
            result.profile.motto = info.getString("motto");
            result.profile.photoUrl = info.getString("photo_url");
            result.profile.characterId = info.getInt("character_id");
            result.profile.status = info.getInt("points");
            result.profile.latitude =(float)info.getDouble("latitude");
            result.profile.longitude =(float)info.getDouble("longitude");
            result.profile.busy = info.getInt("busy");
            result.profile.roomId = info.getInt("roomid");
            result.profile.notifySound =(info.getInt("notify_sound")==1);
            result.profile.notifyVibrate =(info.getInt("notify_vibrate")==1);

            result.checkinPoint = dataInfo.getInt("checkin_point");
            // content_point is required here, while signup doesn't read it.
            result.contentPoint = dataInfo.getInt("content_point");
            result.referrerPoint = dataInfo.getInt("referrer_point");
            result.profile.isRegularMember =(info.getInt("is_regular_member")==1);
            result.profile.chargeExpireDate = info.getString("charge_expire_date");

            // The three item times from profile_info are stored in lastSeenTime, updatedTime and
            // createdTime, in that order.
            result.profile.lastSeenTime = info.getInt("gender_item_time");
            result.profile.updatedTime = info.getInt("show_dist_item_time");
            result.profile.createdTime = info.getInt("interval_item_time");
            Date date = new Date();
            // lastChatTime is set from the device clock in whole seconds, with integer division
            // dropping the milliseconds. For example, 5,500 ms gives 5.
            result.profile.lastChatTime = date.getTime()/1000;

            apiResult = result;
        } else if(method==ApiMethod.f_setUserInfo){
            SetUserInfoResult result = new SetUserInfoResult();
            result.points = dataInfo.getInt("points");
            apiResult = result;
        } else if(method==ApiMethod.f_uploadFile){
            UploadFileResult result = new UploadFileResult();
            result.fileUrl = dataInfo.getString("file_url");
            apiResult = result;
        } else if(method==ApiMethod.f_createTalk){
            CreateTalkResult result = new CreateTalkResult();
            result.talkId = dataInfo.getInt("talk_id");
            result.point = dataInfo.getInt("point");
            // paid_points is optional and falls back to 0.
            if(dataInfo.has("paid_points"))
                result.paidPoints = dataInfo.getInt("paid_points");
            else
                result.paidPoints = 0;
            apiResult = result;
        } else if(method==ApiMethod.f_getTalks){
            TalksResult result = new TalksResult();
            result.talks = new ArrayList<Notice>();
            // A reply without talks yields an empty list, not null, so callers can iterate without
            // a null check.
            if(dataInfo.has("talks")) {
                JSONArray talks = dataInfo.getJSONArray("talks");
                for(int i=0; i<talks.length(); i++) {
                    // Each element is cast to JSONObject, so the array is expected to hold objects
                    // only.
                    JSONObject item = (JSONObject)talks.get(i);
                    Notice notice = new Notice();
                    notice.id = item.getInt("id");
                    notice.title = item.getString("text");
                    notice.type = item.getInt("type");
                    notice.content = item.getString("image");
                    // A new formatter is made for each item and uses the device's default time
                    // zone and locale. An unparseable reg_time falls back to the current time, but
                    // a missing reg_time throws JSONException from getString and fails the whole
                    // reply.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        notice.createdAt = formatter.parse(item.getString("reg_time"));
                    } catch (ParseException e) {
                        notice.createdAt = new Date();
                    }
                    // Only the id, nickname, sex, age and distance of the posting user are filled
                    // in; other User fields keep whatever defaults User gives them.
                    User user = new User();
                    user.userId = item.getInt("user_id");
                    user.nickname = item.getString("nickname");
                    user.sex = item.getInt("sex");
                    user.age = item.getInt("age");
                    user.distance =(float)item.getDouble("distance");
                    notice.user = user;
                    result.talks.add(notice);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getPointLog){
            PointLogResult result = new PointLogResult();
            result.logs = new ArrayList<Item>();
            if(dataInfo.has("logs")) {
                JSONArray logs = dataInfo.getJSONArray("logs");
                for(int i=0; i<logs.length(); i++) {
                    JSONObject item = (JSONObject)logs.get(i);
                    Item log = new Item();
                    // Each log entry's point, reason and date go into the Item's code, name and
                    // body fields.
                    log.code = item.getInt("point");
                    log.name = item.getString("reason");
                    log.body = item.getString("date");
                    result.logs.add(log);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getNearUsersPage){
            NearUsersResult result = new NearUsersResult();
            result.users = new ArrayList<User>();
            // Both near-user branches read the same user keys, with distance required on every
            // entry.
            if(dataInfo.has("users")) {
                JSONArray users = dataInfo.getJSONArray("users");
                for(int i=0; i<users.length(); i++) {
                    JSONObject item = (JSONObject)users.get(i);
                    User user = new User();
                    user.userId = item.getInt("id");
                    user.nickname = item.getString("nickname");
                    user.sex = item.getInt("sex");
                    user.age = item.getInt("age");
                    user.motto = item.getString("motto");
                    user.photoUrl = item.getString("photo_url");
                    user.characterId = item.getInt("character_id");
                    user.latitude =(float)item.getDouble("latitude");
                    user.longitude =(float)item.getDouble("longitude");
                    user.busy = item.getInt("busy");
                    user.distance =(float)item.getDouble("distance");
                    result.users.add(user);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getRecentNearUsersPage){
            // Same user fields as the plain near-users page, but each User is wrapped in a Visitor
            // with a date taken from login_time.
            RecentNearUsersResult result = new RecentNearUsersResult();
            result.users = new ArrayList<Visitor>();
            if(dataInfo.has("users")) {
                JSONArray users = dataInfo.getJSONArray("users");
                for(int i=0; i<users.length(); i++) {
                    JSONObject item = (JSONObject)users.get(i);
                    Visitor visitor = new Visitor();
                    User user = new User();
                    user.userId = item.getInt("id");
                    user.nickname = item.getString("nickname");
                    user.sex = item.getInt("sex");
                    user.age = item.getInt("age");
                    user.motto = item.getString("motto");
                    user.photoUrl = item.getString("photo_url");
                    user.characterId = item.getInt("character_id");
                    user.latitude =(float)item.getDouble("latitude");
                    user.longitude =(float)item.getDouble("longitude");
                    user.busy = item.getInt("busy");
                    user.distance =(float)item.getDouble("distance");
                    visitor.user = user;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // As with talks, an unparseable login_time falls back to now, while a
                        // missing one fails the reply.
                        visitor.date = formatter.parse(item.getString("login_time"));
                    } catch (ParseException e) {
                        visitor.date = new Date();
                    }
                    result.users.add(visitor);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getMottos){
            MottosResult result = new MottosResult();
            result.mottos = new ArrayList<String>();
            if(dataInfo.has("mottos")) {
                JSONArray logs = dataInfo.getJSONArray("mottos");
                for(int i=0; i<logs.length(); i++) {
                    // toString keeps non-string entries too, so a number in the array arrives as
                    // its text form, for example 7 becomes "7".
                    result.mottos.add(logs.get(i).toString());
                }
            }
            // Only overwrites the default of 20 when the key is present.
            if(dataInfo.has("cauly_interval")) {
                result.cauly_interval = dataInfo.getInt("cauly_interval");
            }
            apiResult = result;
        } else if(method==ApiMethod.f_sentMessageWithPoints){
            SentMessageResult result = new SentMessageResult();
            result.senderPoint = dataInfo.getInt("sender_point");
            apiResult = result;
        } else if(method==ApiMethod.f_checkIn){
            CheckInResult result = new CheckInResult();
            result.point = dataInfo.getInt("point");
            result.checkinAccum = dataInfo.getInt("checkin_accum");
            result.purchasedPoint = dataInfo.getInt("purchased_point");
            apiResult = result;
        } else if(method==ApiMethod.f_buyRChatItem){
            BuyChatItemResult result = new BuyChatItemResult();
            // Key names here are capitalized, unlike every other reply parsed in this method.
            result.point = dataInfo.getInt("Point");
            result.showDistItem = dataInfo.getInt("ShowDistItem");
            result.genderItem = dataInfo.getInt("GenderItem");
            result.intervalItem = dataInfo.getInt("IntervalItem");
            apiResult = result;
        } else if(method==ApiMethod.f_removeBlackOfMatching){
            RemoveBlackResult result = new RemoveBlackResult();
            result.point = dataInfo.getInt("point");
            apiResult = result;
        } else if(method==ApiMethod.f_getInAppAds){
            InAppAdsResult result = new InAppAdsResult();
            result.ads = new ArrayList<ContactInfo>();
            if(dataInfo.has("ads")) {
                JSONArray ads = dataInfo.getJSONArray("ads");
                for(int i=0; i<ads.length(); i++) {
                    JSONObject item = (JSONObject)ads.get(i);
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.name = item.getString("image");
                    contactInfo.avatarUrl = item.getString("title");
                    contactInfo.phone = item.getString("description");
                    contactInfo.email = item.getString("link");
                    result.ads.add(contactInfo);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getMatchingValues){
            MatchingValuesResult result = new MatchingValuesResult();
            // black_removed and matching_values are required; the parsing below throws
            // NumberFormatException on bad input, which request catches together with
            // JSONException.
            result.blackRemoved = dataInfo.getInt("black_removed");
            result.matchingValues = dataInfo.getString("matching_values");
            // 5 is only the initial capacity; the list grows when more values arrive.
            result.matchingValueList = new ArrayList<Integer>(5);
            // matching_values must be a non-empty comma-separated list of integers with no spaces.
            // For example, "3,1,4" gives [3, 1, 4], but "3, 1" or "" makes parseInt throw, which
            // is reported as a parse error.
            String[] values = result.matchingValues.split(",");
            for(int i=0;i<values.length;i++){
                result.matchingValueList.add(Integer.parseInt(values[i]));
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getPointConsts){
            PointConstsResult result = new PointConstsResult();
            result.consts = new ArrayList<Thresholds>();
            if(dataInfo.has("consts")) {
                JSONArray consts = dataInfo.getJSONArray("consts");
                for(int i=0; i<consts.length(); i++) {
                    JSONObject item = (JSONObject)consts.get(i);
                    Thresholds th = new Thresholds();
                    th.id = item.getInt("id");
                    th.label = item.getString("title");
                    th.point = item.getInt("point");
                    result.consts.add(th);
                }
            }
            // Read outside the has() block, so the flag is required even when consts is absent.
            // org.json's getBoolean also accepts the strings "true" and "false".
            result.showRchatFeature = dataInfo.getBoolean("show_rchat_feature");
            apiResult = result;
        } else if(method==ApiMethod.f_getNotices){
            NoticesResult result = new NoticesResult();
            result.notices = new ArrayList<Detail>();
            // Each notice's desc goes into subtitle, image_url into description and date into
            // extra on the Detail object.
            if(dataInfo.has("notices")) {
                JSONArray ads = dataInfo.getJSONArray("notices");
                for(int i=0; i<ads.length(); i++) {
                    JSONObject item = (JSONObject)ads.get(i);
                    Detail detail = new Detail();
                    detail.id = item.getInt("id");
                    detail.title = item.getString("title");
                    detail.subtitle = item.getString("desc");
                    detail.description = item.getString("image_url");
                    detail.extra = item.getString("date");
                    result.notices.add(detail);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_createContent){
            CreateContentResult result = new CreateContentResult();
            result.id = dataInfo.getInt("id");
            apiResult = result;
        } else if(method==ApiMethod.f_getContents){
            ContentsResult result = new ContentsResult();
            result.contents = new ArrayList<ContentItem>();
            if(dataInfo.has("contents")) {
                JSONArray res_contents = dataInfo.getJSONArray("contents");
                // Entries are read with getJSONObject, which throws JSONException rather than
                // ClassCastException on a non-object element.
                int contents_num = res_contents.length();
                for(int i=0; i<contents_num; i++) {
                    JSONObject item = res_contents.getJSONObject(i);
                    ContentItem content = new ContentItem();
                    content.contentId = item.getInt("content_id");
                    content.content = item.getString("content");
                    content.image = item.getString("image");
                    // Same date handling as talks: an unparseable regtime falls back to now, a
                    // missing one fails the reply.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        content.regTime = formatter.parse(item.getString("regtime"));
                    } catch (ParseException e) {
                        content.regTime = new Date();
                    }
                    content.hits = item.getInt("hits");
                    content.recommends = item.getInt("recommends");
                    content.comments = item.getInt("comments");
                    content.event = item.getInt("event");
                    content.eventPoint = item.getInt("event_point");
                    content.isGif = item.getInt("is_gif");

                    // Fills more of the User than getTalks does, adding characterId here and
                    // photoUrl further down.
                    User user = new User();
                    user.userId = item.getInt("user_id");
                    user.nickname = item.getString("nickname");
                    user.sex = item.getInt("sex");
                    user.characterId = item.getInt("character_id");
                    user.age = item.getInt("age");
                    user.distance =(float)item.getDouble("distance");
                    content.user = user;

                    content.online = item.getInt("online");
                    user.photoUrl = item.getString("photo_url");
                    // Android's org.json returns the text "null" from getString for a JSON null,
                    // so that value is replaced with the empty string before callers use it as a
                    // URL.
                    if("null".equals(user.photoUrl))
                        user.photoUrl = "";

                    // Items whose image is "" or " " are left out after being fully parsed. For
                    // example, a page of 10 with two such items yields 8, so the list size can't
                    // be used to tell whether more pages exist.
                    if(!content.image.isEmpty() && !content.image.equals(" ")) {
                        result.contents.add(content);
                    }
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getContentData){
            ContentDataResult result = new ContentDataResult();
            result.content = dataInfo.getString("content");
            result.recommendStatus = dataInfo.getInt("recommend_status");

            // content_comments is required even when empty; only the comments array inside it is
            // optional.
            JSONObject comment_res_info = dataInfo.getJSONObject("content_comments");

            result.comments = new ArrayList<ChatRecord>();
            if(comment_res_info.has("comments")) {
                JSONArray comment_res = comment_res_info.getJSONArray("comments");
                for(int i=0; i<comment_res.length(); i++) {
                    JSONObject item = comment_res.getJSONObject(i);

                    ChatRecord chatRecord = new ChatRecord();
                    // ChatRecord fields carry comment data: unreadCount holds comment_id,
                    // lastMessage the text, type gift_cnt, state the comment type and position
                    // parent_id.
                    chatRecord.unreadCount =  item.getInt("comment_id");
                    chatRecord.lastMessage = item.getString("comment");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        chatRecord.lastTime = formatter.parse(item.getString("regtime"));
                    } catch (ParseException e) {
                        chatRecord.lastTime = new Date();
                    }

                    User user = new User();
                    user.userId = item.getInt("user_id");
                    user.nickname = item.getString("nickname");
                    user.sex = item.getInt("sex");
                    user.characterId = item.getInt("character_id");

                    user.age = item.getInt("age");
                    user.photoUrl = item.getString("photo_url");
                    // Same "null" to empty-string replacement as for contents, so a JSON-null
                    // photo_url never reaches callers as the word null.
                    if("null".equals(user.photoUrl))
                        user.photoUrl = "";
                    user.distance = (float)item.getDouble("distance");

                    chatRecord.user = user;

                    chatRecord.type = item.getInt("gift_cnt");
                    chatRecord.state = item.getInt("type");
                    chatRecord.position = item.getInt("parent_id");

                    result.comments.add(chatRecord);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_getContentComments){
            ContentCommentsResult result = new ContentCommentsResult();

            result.comments = new ArrayList<ChatRecord>();
            // Same comment mapping as the content-data branch, but the array sits directly in
            // result_data and may be absent, which yields an empty list.
            if(dataInfo.has("comments")) {
                JSONArray comment_res = dataInfo.getJSONArray("comments");
                for(int i=0; i<comment_res.length(); i++) {
                    JSONObject item = comment_res.getJSONObject(i);

                    ChatRecord chatRecord = new ChatRecord();
                    chatRecord.unreadCount =  item.getInt("comment_id");
                    chatRecord.lastMessage = item.getString("comment");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        chatRecord.lastTime = formatter.parse(item.getString("regtime"));
                    } catch (ParseException e) {
                        chatRecord.lastTime = new Date();
                    }

                    User user = new User();
                    user.userId = item.getInt("user_id");
                    user.nickname = item.getString("nickname");
                    user.characterId = item.getInt("character_id");
                    user.sex = item.getInt("sex");

                    user.age = item.getInt("age");
                    user.photoUrl = item.getString("photo_url");
                    if("null".equals(user.photoUrl))
                        user.photoUrl = "";
                    user.distance =(float)item.getDouble("distance");

                    chatRecord.user = user;

                    chatRecord.type = item.getInt("gift_cnt");
                    chatRecord.state = item.getInt("type");
                    chatRecord.position = item.getInt("parent_id");

                    result.comments.add(chatRecord);
                }
            }
            apiResult = result;
        } else if(method==ApiMethod.f_recommendContent){
            RecommendContentResult result = new RecommendContentResult();
            result.recommends = dataInfo.getInt("recommends");
            apiResult = result;
        } else if(method==ApiMethod.f_sendGiftInContent||method==ApiMethod.f_sendGiftInMessage){
            SendGiftResult result = new SendGiftResult();
            result.point = dataInfo.getInt("point");
            apiResult = result;
        } else if(method==ApiMethod.f_getAliPayOrderInfo) {
            AliPayOrderResult result = new AliPayOrderResult();
            result.signedOrderInfo = dataInfo.getString("signed_order_info");
            apiResult = result;
        } else if(method==ApiMethod.f_getWeChatPayOrderInfo) {
            WeChatPayOrderResult result = new WeChatPayOrderResult();
            result.mchId = dataInfo.getString("mch_id");
            result.nonceStr = dataInfo.getString("nonce_str");
            result.prepayId = dataInfo.getString("prepay_id");
            result.sign = dataInfo.getString("sign");
            result.timestamp = dataInfo.getString("timestamp");
            result.outTradeNo = dataInfo.getString("out_trade_no");
            apiResult = result;
        }
        // Returns the bare ApiResult from the start when no branch matched the method.
        return apiResult;
    }

    /**
     * Performs one POST per call. The URL is apiBaseUrl plus the mapped path, plus "/" and param
     * when param is non-empty. Fixed headers are attached, and the JSON reply is routed to
     * callback. The call returns at once; results arrive later through the handler. context must
     * be able to show a dialog when needProgressDialog is true, and it is also used for resource
     * strings and device details.
     */
    private void request(boolean needProgressDialog,	final Context context,
                         final ApiMethod method, String param, RequestParams urlParams,
                         final ApiCallback callback) {
        // A new client per request means cancelling one dialog cancels only that request. The
        // arguments set the default HTTP port to 80 and HTTPS port to 443.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // A proxy is used only when http.proxyHost is a non-empty system property. http.proxyPort
        // must then hold an integer, or parseInt throws here before anything is sent.
        if (System.getProperty("http.proxyHost") != null && !System.getProperty("http.proxyHost").isEmpty()) {
            client.setProxy(System.getProperty("http.proxyHost"),
                    Integer.parseInt(System.getProperty("http.proxyPort")));
        }

        // The dialog is shown before the request starts and is dismissed first thing in every
        // handler callback.
        final ProgressDialog progressDialog = needProgressDialog?(ProgressDialog.show(context, null,
                context.getString(R.string.msg_please_wait))):null;
        if(progressDialog!=null){
            progressDialog.setCancelable(true);
            progressDialog. setCanceledOnTouchOutside(false);
            // Back-press cancels the dialog, and this cancels all requests on this call's client,
            // with interruption allowed. Touching outside the dialog doesn't cancel it.
            progressDialog. setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (client != null) {
                        client.cancelAllRequests(true);
                    }
                }
            });
        }
        String url = apiBaseUrl+methodNames.get(method.ordinal());
        if (param != null && param.length() > 0) {
            url += "/" + param;
        }
        Log.d("Net HTTP >>> ", url);
        Log.d("Net param >>>", urlParams == null ? "null" : urlParams.toString());

        // These headers identify the package, app class, version and device to the server on every
        // call. App-Class carries the static appClass, so changing it affects all later requests
        // from every instance.
        client.addHeader("App-Package", context.getPackageName());
        client.addHeader("App-Class", String.valueOf(appClass));
        client.addHeader("Market-Code", String.valueOf(2));
        client.addHeader("App-Version-Code", String.valueOf(AppUtils.getVersionCode(context)));
        client.addHeader("App-Version-Name", String.valueOf(AppUtils.getVersionName(context)));
        client.addHeader("App-Did", AppUtils.getDeviceId(context));
        // The authorization token is generated anew for each request, just before it is sent.
        client.addHeader("App-X-Authorization", TokenGenerator.generateToken(context));

        // 10000 ms, that is 10 seconds, is applied as the timeout for this client.
        client.setTimeout(10000);
        // urlParams may be null for endpoints that take no arguments, such as getMottos,
        // getInAppAds, getPointConsts and getUpdateInfo.
        client.post(url, urlParams, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Dismissing before parsing closes the dialog even when the reply turns out to be
                // an error or unparseable.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

                try {
                    // result_code 0 means success; any other value sends result_msg to onError. A
                    // missing result_code is reported as a parse error.
                    int retCode = response.getInt("result_code");
                    if (retCode == 0) {
                        ApiResult ret = null;
                        // When result_data is absent or JSON null, parsing is skipped and onResult
                        // gets null, so callers must check for null before casting.
                        if(!response.isNull("result_data")) {
                            JSONObject dataInfo = response.getJSONObject("result_data");
                            ret = parseResult(method, dataInfo);
                        }
                        // callback may be null for fire-and-forget calls; every invocation in the
                        // handler is guarded.
                        if (callback != null)
                            callback.onResult(ret);
                    } else {
                        // A non-zero reply without result_msg throws here and falls to the catch
                        // below, so the caller sees the generic parse-error text instead.
                        String retMsg = response.getString("result_msg");
                        if (callback != null)
                            callback.onError(retMsg);
                    }
                } catch (JSONException | NumberFormatException jsonExceptoin) {
                    String retMsg = context.getString(R.string.msg_jsonparse_error);
                    if (callback != null)
                        callback.onError(retMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable exception) {
                try {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    String retMsg = context.getString(R.string.msg_api_error);
                    if (callback != null)
                        callback.onError(retMsg + exception.getLocalizedMessage());
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                try {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    String retMsg = context.getString(R.string.msg_network_error);
                    if (callback != null)
                        callback.onError(retMsg);
                } catch (Exception exception) {

                }
            }
        });
    }



    /**
     * Requests a page of talks: startIndex and count pick the slice, and distance and the
     * coordinates are sent for the server's search. A blocking progress dialog is shown.
     */
    public void getTalks(Context context, int userId, float latitude, float longitude,
                         int distance, int startIndex, int count,
                         final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        urlParams.put("distance", distance);
        urlParams.put("start", startIndex);
        urlParams.put("count", count);
        request(true, context, ApiMethod.f_getTalks, null, urlParams, callback);
    }

    /**
     * Runs in the background with no dialog; its reply carries no parsed fields.
     */
    public void setUserLocation(Context context, int userId, float latitude, float longitude,
                                final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        request(false, context, ApiMethod.f_setUserLocation, null, urlParams, callback);
    }

    /**
     * Sends the user as uid, unlike the talk and near-user calls, which use user_id. The page may
     * come back shorter than count because empty-image items are dropped during parsing.
     */
    public void getContents(Context context, int category,
                            int userId, float latitude, float longitude,
                            int startIndex, int count,
                            final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("category", category);
        urlParams.put("uid", userId);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        urlParams.put("start", startIndex);
        urlParams.put("count", count);
        request(true, context, ApiMethod.f_getContents, null, urlParams, callback);
    }

    /**
     * The coordinates are sent so each comment in the reply can carry a distance value.
     */
    public void getContentComments(Context context, int userId, int content_id,
                            float latitude, float longitude,
                            final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("content_id", content_id);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        request(false, context, ApiMethod.f_getContentComments, null, urlParams, callback);
    }

    /**
     * The reply gives the updated recommends count in RecommendContentResult.
     */
    public void recommendContent(Context context, int uid, int content_user_id, int content_id,
                                 final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content_user_id", content_user_id);
        urlParams.put("content_id", content_id);
        request(false, context, ApiMethod.f_recommendContent, null, urlParams, callback);
    }

    /**
     * Posts to the same endpoint as createComment, but with the id of the comment being answered
     * instead of -1.
     */
    public void replyToComment(Context context, int uid, int content_id, int comment_id, String comment_text,
                                 final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content_id", content_id);
        urlParams.put("comment_id", comment_id);
        urlParams.put("comment", comment_text);
        request(false, context, ApiMethod.f_createContentComment, null, urlParams, callback);
    }

    /**
     * Shows a dialog; the reply gives the sender's remaining points as senderPoint.
     */
    public void sendMessageWithPoints(Context context, int senderUserId, int receiverUserId,
                                      final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("sender_user_id", senderUserId);
        urlParams.put("receiver_user_id", receiverUserId);
        request(true, context, ApiMethod.f_sentMessageWithPoints, null, urlParams, callback);
    }

    /**
     * comment_id is -1 for a top-level comment on the content, as opposed to replyToComment, which
     * passes the parent comment's id.
     */
    public void createComment(Context context, int uid, int content_id, String comment_text,
                               final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content_id", content_id);
        urlParams.put("comment_id", -1);
        urlParams.put("comment", comment_text);
        request(false, context, ApiMethod.f_createContentComment, null, urlParams, callback);
    }

    /**
     * The reply has no parser branch, so onResult gets a bare ApiResult, or null when there is no
     * result_data.
     */
    public void ask(Context context, int userId, int categoryId, String content, String imageUrl,
                            final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("category_id", categoryId);
        urlParams.put("content", content);
        urlParams.put("image_url", imageUrl);
        request(true, context, ApiMethod.f_ask, null, urlParams, callback);
    }

    /**
     * No dialog; the reply is not parsed into fields.
     */
    public void logout(Context context, int user_id, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", user_id);
        request(false, context, ApiMethod.f_logout, null, urlParams, callback);
    }

    /**
     * gif is sent as an int, and the reply gives the new content's id.
     */
    public void createContent(Context context, int uid, String content, String image, int gif,
                              final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content", content);
        urlParams.put("image", image);
        urlParams.put("gif", gif);
        request(true, context, ApiMethod.f_createContent, null, urlParams, callback);
    }

    /**
     * The image URL goes in the image field; the reply gives the talk id, points and optional paid
     * points.
     */
    public void createTalk(Context context, int userId, String content, String imageUrl, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("content", content);
        urlParams.put("image", imageUrl);
        request(true, context, ApiMethod.f_createTalk, null, urlParams, callback);
    }

    /**
     * Sends the user's current fields but takes the photo URL from its own argument rather than
     * from user.photoUrl. The reply gives the updated points.
     */
    public void setUserInfo(Context context, User user, String photoUrl, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", user.userId);
        urlParams.put("nickname", user.nickname);
        urlParams.put("sex", user.sex);
        urlParams.put("age", user.age);
        urlParams.put("motto", user.motto);
        urlParams.put("photo_url", photoUrl);
        urlParams.put("character_id", user.characterId);
        // Mirrors the parsing in login, signup and getUserInfoWithDeviceId, each as 1 or 0.
        urlParams.put("notify_sound", (user.notifySound)?1:0);
        urlParams.put("notify_vibrate", (user.notifyVibrate)?1:0);
        request(true, context, ApiMethod.f_setUserInfo, null, urlParams, callback);
    }

    /**
     * Sends no form parameters; the reply gives the motto list and an optional interval.
     */
    public void getMottos(Context context, final ApiCallback callback) {
        request(false, context, ApiMethod.f_getMottos, null, null, callback);
    }

    /**
     * type is sent as item_type; the reply returns point and item values under capitalized keys.
     */
    public void buyRChatItem(Context context, String deviceId, int type, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("device_id", deviceId);
        urlParams.put("item_type", type);
        request(true, context, ApiMethod.f_buyRChatItem, null, urlParams, callback);
    }

    /**
     * Looks the user up by device; appClass is sent here both as the class form field and as the
     * App-Class header.
     */
    public void getUserInfoWithDeviceId(Context context, String deviceId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("class", appClass);
        urlParams.put("device_id", deviceId);
        request(false, context, ApiMethod.f_getUserInfoWithDeviceId, null, urlParams, callback);
    }

    /**
     * Shows a dialog while logging in. Like signup and getUserInfoWithDeviceId, it sends appClass
     * as the class field.
     */
    public void login(Context context, String deviceId, String deviceToken, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("class", appClass);
        urlParams.put("device_id", deviceId);
        urlParams.put("device_token", deviceToken);
        request(true, context, ApiMethod.f_login, null, urlParams, callback);
    }

    /**
     * The notify values are passed as ints and sent unchanged, so the caller chooses the 1 or 0
     * that the profile parser later reads back as true or false.
     */
    public void signup(Context context, String deviceId, String deviceToken, String phoneNumber, String nickname,
                        int sex, int age,
                        String motto, float latitude, float longitude, int referrerId, String referrerPath,
                        int notify_sound, int notify_vibrate,
                        final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("class", appClass);
        urlParams.put("device_id", deviceId);
        urlParams.put("device_token", deviceToken);
        urlParams.put("phone_number", phoneNumber);
        urlParams.put("nickname", nickname);
        urlParams.put("sex", sex);
        urlParams.put("age", age);
        urlParams.put("motto", motto);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        urlParams.put("referrer_id", referrerId);
        urlParams.put("referrer_path", referrerPath);
        urlParams.put("notify_sound", notify_sound);
        urlParams.put("notify_vibrate", notify_vibrate);
        request(true, context, ApiMethod.f_signup, null, urlParams, callback);
    }

    /**
     * Returns false without sending anything, and without any callback, when RequestParams rejects
     * the path with FileNotFoundException. true only means the upload was queued; its outcome
     * still arrives through callback.
     */
    public boolean uploadFile(Context context, int userId, String filePath, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        try {
            File file = new File(filePath);
            // The file is attached as a multipart part named file next to user_id.
            urlParams.put("file", file);
        } catch(FileNotFoundException exception) {
            return false;
        }
        request(true, context, ApiMethod.f_uploadFile, null, urlParams, callback);
        return true;
    }

    /**
     * The sex filter is sent under the key type, not sex.
     */
    public void getNearUsersPage(Context context, int userId,
                                 float latitude, float longitude, int sex, int startIndex, int count,
                                 final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        urlParams.put("type", sex);
        urlParams.put("start", startIndex);
        urlParams.put("count", count);
        request(true, context, ApiMethod.f_getNearUsersPage, null, urlParams, callback);
    }
    /**
     * No dialog; the reply has no parsed fields.
     */
    public void deleteContentComment(Context context, int uid, int content_id, int comment_id,
                                 final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content_id", content_id);
        urlParams.put("comment_id", comment_id);
        request(false, context, ApiMethod.f_deleteContentComment, null, urlParams, callback);
    }
    /**
     * No dialog; the reply has no parsed fields.
     */
    public void deleteTalk(Context context, int userId, int talk_id, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("talk_id", talk_id);
        request(false, context, ApiMethod.f_deleteTalk, null, urlParams, callback);
    }
    /**
     * Shows a dialog; the reply gives point, checkin_accum and purchased_point.
     */
    public void checkIn(Context context, int userId,
                                 final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        request(true, context, ApiMethod.f_checkIn, null, urlParams, callback);
    }

    /**
     * Takes no parameters and runs without a dialog; ads missing from the reply give an empty
     * list.
     */
    public void getInAppAds(Context context, final ApiCallback callback) {
        request(false, context, ApiMethod.f_getInAppAds, null, null, callback);
    }

    /**
     * Runs in the background; the reply has no parsed fields.
     */
    public void setDeviceToken(Context context, String deviceId, String deviceToken, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("device_id", deviceId);
        urlParams.put("device_token", deviceToken);
        request(false, context, ApiMethod.f_setDeviceToken, null, urlParams, callback);
    }

    /**
     * Same parameters and keys as getNearUsersPage, with sex again sent as type; the reply holds
     * Visitor entries with login times.
     */
    public void getRecentNearUsersPage(Context context, int userId,
                                       float latitude, float longitude, int sex, int startIndex, int count,
                                       final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("latitude", latitude);
        urlParams.put("longitude", longitude);
        urlParams.put("type", sex);
        urlParams.put("start", startIndex);
        urlParams.put("count", count);
        request(true, context, ApiMethod.f_getRecentNearUsersPage, null, urlParams, callback);
    }
    /**
     * The reply gives point through the shared SendGiftResult.
     */
    public void sendGiftInMessage(Context context, int uid, int target_uid,
                                  int point, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("target_uid", target_uid);
        urlParams.put("point", point);
        request(true, context, ApiMethod.f_sendGiftInMessage, null, urlParams, callback);
    }

    /**
     * Shows a dialog; the reply gives point.
     */
    public void removeBlackOfMatching(Context context, int userId, int peerUserId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("peer_user_id", peerUserId);
        request(true, context, ApiMethod.f_removeBlackOfMatching, null, urlParams, callback);
    }

    /**
     * No dialog; the reply gives a list of Detail entries.
     */
    public void getNotices(Context context, int userId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        request(false, context, ApiMethod.f_getNotices, null, urlParams, callback);
    }

    /**
     * No parameters and no dialog; the reply must include show_rchat_feature.
     */
    public void getPointConsts(Context context, final ApiCallback callback) {
        request(false, context, ApiMethod.f_getPointConsts, null, null, callback);
    }

    /**
     * Same reply type as sendGiftInMessage, but sends content_id in place of target_uid.
     */
    public void sendGiftInContent(Context context, int uid, int content_id,
                                  int point, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", uid);
        urlParams.put("content_id", content_id);
        urlParams.put("point", point);
        request(true, context, ApiMethod.f_sendGiftInContent, null, urlParams, callback);
    }

    /**
     * Shows a dialog; the reply must hold a parseable matching_values list.
     */
    public void getMatchingValues(Context context, int userId, int peerUserId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("user_id", userId);
        urlParams.put("peer_user_id", peerUserId);
        request(true, context, ApiMethod.f_getMatchingValues, null, urlParams, callback);
    }

    /**
     * Unlike most parameterless calls it shows a blocking dialog until the update info arrives.
     */
    public void getUpdateInfo(Context context, final ApiCallback callback) {
        request(true, context, ApiMethod.f_getUpdateInfo, null, null, callback);
    }

    /**
     * Pages by offset and limit rather than start and count. For example, offset 20 with limit 20
     * asks for the second page of twenty.
     */
    public void getPointLog(Context context, int userId, int offset, int limit, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("offset", offset);
        urlParams.put("limit", limit);
        request(false, context, ApiMethod.f_getPointLog, null, urlParams, callback);
    }

    /**
     * No dialog; the reply has no parsed fields.
     */
    public void deleteContent(Context context, int userId, int contentId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("content_id", contentId);
        request(false, context, ApiMethod.f_deleteContent, null, urlParams, callback);
    }
    /**
     * No dialog; the reply must contain content_comments even when there are no comments.
     */
    public void getContentData(Context context, int userId, int contentId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("content_id", contentId);
        request(false, context, ApiMethod.f_getContentData, null, urlParams, callback);
    }

    /**
     * Shows a dialog; the reply gives one signed order string.
     */
    public void getAliPayOrderInfo(Context context, int userId, int productId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("product_id", productId);
        request(true, context, ApiMethod.f_getAliPayOrderInfo, null, urlParams, callback);
    }

    /**
     * Same parameters as the AliPay call; the reply gives six required WeChat order strings.
     */
    public void getWeChatPayOrderInfo(Context context, int userId, int productId, final ApiCallback callback) {
        RequestParams urlParams = new RequestParams();
        urlParams.put("uid", userId);
        urlParams.put("product_id", productId);
        request(true, context, ApiMethod.f_getWeChatPayOrderInfo, null, urlParams, callback);
    }
}
