/*
 * Serializable user profile with JSON conversion. fromJson parses an object into the full
 * constructor, and toJson writes the profile back under the same keys plus two membership keys.
 * copyFrom overwrites a subset of fields from another user. getDisplayText formats a one-line
 * summary from nickname, sex, age, distance and motto.
 */
package com.galvevel.strangemoment.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * -1 marks no user, and isValid accepts only positive ids.
     */
    public int userId = -1;
    public String nickname = "";
    /**
     * getDisplayText treats 0 as one label and every other value, including the default -1, as the
     * other.
     */
    public int sex = -1;                  // 0: man, 1: woman
    public int age = -1;
    public String motto = "";
    public String photoUrl = "";
    public int characterId = 0;
    public int status = 0;
    public float latitude = 0, longitude = 0;
    public int visitCount = 0;
    public int likeCount = 0;
    public int busy = 0;
    /**
     * Defaults to -1 here, but fromJson uses 0 when roomid is absent.
     */
    public int roomId = -1;
    public boolean notifyVibrate = true;
    public boolean notifySound = true;
    public boolean isRegularMember;
    public String chargeExpireDate;
    public long lastSeenTime = 0;
    public long createdTime = 0;
    public long updatedTime = 0;
    /**
     * Only the no-arg constructor sets this to -1; the full constructor and fromJson leave it at
     * 0.
     */
    public long lastChatTime;
    public int  lastMessageId = -1;

    /**
     * No constructor, fromJson or copyFrom sets this; getDisplayText reads it.
     */
    public float distance;
    public boolean isFriend = false;
    public boolean isFollowed = false;

    public User() {
        lastChatTime = -1;
    }

    /**
     * Fields that are not parameters are reset: notifications on, isRegularMember false,
     * chargeExpireDate empty and isFriend false. status, the visit and like counts, isFollowed,
     * distance and lastMessageId keep their initializers.
     */
    public User(int userId, String nickname, int sex, int age, String motto, String photoUrl, int characterId, float latitude, float longitude, int busy, int roomId, long lastSeenTime, long createdTime, long updatedTime) {
        this.userId = userId;
        this.nickname = nickname;
        this.sex = sex;
        this.age = age;
        this.motto = motto;
        this.photoUrl = photoUrl;
        this.characterId = characterId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.busy = busy;
        this.roomId = roomId;
        this.notifyVibrate = true;
        this.notifySound = true;
        this.isRegularMember = false;
        this.chargeExpireDate = "";
        this.lastSeenTime = lastSeenTime;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.isFriend = false;
    }

    /**
     * userid, nickname, sex, age, latitude and longitude are required, and a missing key or
     * unconvertible value throws JSONException, so null is returned. motto, photourl, characterid,
     * busy and roomid are optional and fall back to defaults, and all three timestamps are set to
     * 0.
     */
    public static User fromJson(JSONObject obj) {
        try {
            int userid = obj.getInt("userid");
            String nickname = obj.getString("nickname");
            int sex = obj.getInt("sex");
            int age = obj.getInt("age");
            String motto = "";
            if ( obj.has("motto") )
                motto = obj.getString("motto");
            String photoUrl = "";
            if ( obj.has("photourl") )
                photoUrl = obj.getString("photourl");
            int characterId = 0;
            if ( obj.has("characterid") )
                characterId = obj.getInt("characterid");
            float la = (float)obj.getDouble("latitude");
            float lo = (float)obj.getDouble("longitude");
            int busy = 0;
            if ( obj.has("busy") )
                busy = obj.getInt("busy");
            int roomid = 0;
            if ( obj.has("roomid") )
                roomid = obj.getInt("roomid");
            return new User(userid, nickname, sex, age, motto, photoUrl, characterId, la, lo, busy, roomid, 0, 0, 0);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies the profile, location, notification and membership fields. Timestamps, visit and like
     * counts, distance, the friend and follow flags, lastChatTime and lastMessageId keep their
     * current values. A null other throws NullPointerException.
     */
    public void copyFrom(User other) {
        userId = other.userId;
        nickname = other.nickname;
        sex = other.sex;
        age = other.age;
        motto = other.motto;
        photoUrl = other.photoUrl;
        characterId = other.characterId;
        status = other.status;
        busy = other.busy;
        roomId = other.roomId;
        latitude = other.latitude;
        longitude = other.longitude;
        notifySound = other.notifySound;
        notifyVibrate = other.notifyVibrate;

        isRegularMember = other.isRegularMember;
        chargeExpireDate = other.chargeExpireDate;
    }

    public boolean isValid() {
        return (userId > 0);
    }

    /**
     * Writes the keys fromJson reads plus is_regular_member and charge_expire_date, which fromJson
     * ignores, so a round trip resets those to false and empty. Floats widen to double, and
     * org.json rejects NaN or infinite numbers, in which case this returns null.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userid", userId);
            obj.put("nickname", nickname);
            obj.put("sex", sex);
            obj.put("age", age);
            obj.put("motto", motto);
            obj.put("photourl", photoUrl);
            obj.put("characterid", characterId);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("busy", busy);
            obj.put("roomid", roomId);
            obj.put("is_regular_member", isRegularMember);
            obj.put("charge_expire_date", chargeExpireDate);
            return obj;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * For example, nickname A, sex 0, age 20, distance 1.5 and motto hi give A(男20岁) 1.5km hi. A
     * distance of 0 or below, or of 50000 or above, prints ???km. String.format uses the default
     * locale, so the decimal separator can vary.
     */
    public String getDisplayText() {
        String distStr;
        if ( distance < 50000 && distance > 0 ){
            distStr = String.format("%.1fkm", distance);
        } else {
            distStr = "???km";
        }
        // motto defaults to empty, so the shorter format is used only when motto has been set to
        // null.
        if  ( motto != null ) {
            return String.format("%s(%s%d岁) %s %s", nickname, (sex == 0 ? "男" : "女"), age, distStr, motto);
        } else {
            return String.format("%s(%s%d岁) %s", nickname, (sex == 0 ? "男" : "女"), age, distStr);
        }
    }

    public boolean hasLocation() {
        // Both values must exceed 1, so latitude -33.9 with longitude 151.2 counts as no location,
        // as does the 0,0 default.
        return (latitude > 1 && longitude>1);
    }
}
