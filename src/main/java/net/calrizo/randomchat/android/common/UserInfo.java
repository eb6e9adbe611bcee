/*
 * Serializable user profile with public fields, matching getters and setters, and time checks for
 * item validity. Each item time is treated as a number of seconds counted from UpdatedTime. An
 * item counts as active while that number exceeds the seconds elapsed since UpdatedTime.
 */
package net.calrizo.randomchat.android.common;

import java.io.Serializable;
import java.util.Date;

public class UserInfo implements Serializable {

    public static int MALE = 0;
    public static int FEMALE = 1;
    public static int STATUS_NORMAL = 0;
    public static int STATUS_BLOCK = 1;

    /**
     * Changing this value makes UserInfo objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6690875929060933287L;

    public int ExtUserId = 0;
    public String DeviceToken = "";
    /**
     * isValid treats any negative id, including this default, as not set.
     */
    public int UserId = -1; /* -1: invalid, default */

    public int Gender = -1;
    public double Latitude = -1;
    public double Longitude = -1;

    public int GenderItem;
    /**
     * At the default of -1 the item is never active, because -1 minus the elapsed seconds (never
     * negative) is never positive.
     */
    public long GenderItemTime = -1;

    public int IntervalItem;
    public long IntervalItemTime = -1;

    public long ShowDistanceItemTime = -1;

    public long UpdatedTime = -1;

    public int FreePoint = 0;
    public int BlockCount = 0;
    public int Status = STATUS_NORMAL;

    public int getBlockCount() {
        return BlockCount;
    }

    public String getDeviceToken() {
        return DeviceToken;
    }

    public int getExtUserId() {
        return ExtUserId;
    }

    public int getFreePoint() {
        return FreePoint;
    }

    public int getGender() {
        return Gender;
    }

    public int getGenderItem() {
        return GenderItem;
    }

    public long getGenderItemTime() {
        return GenderItemTime;
    }

    public int getIntervalItem() {
        return IntervalItem;
    }

    public long getIntervalItemTime() {
        return IntervalItemTime;
    }

    /**
     * Gives the same result as getUsedGenderItem: the gender item while its time lasts, otherwise
     * -1.
     */
    public int getLastGenderItem() {
        return (isGenderItemValid()) ? GenderItem : -1;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public long getShowDistanceItemTime() {
        return ShowDistanceItemTime;
    }

    public int getStatus() {
        return Status;
    }

    public long getUpdatedTime() {
        return UpdatedTime;
    }

    public int getUsedGenderItem() {
        // Current time in epoch seconds. Because the difference is absolute, an UpdatedTime in the
        // future also counts as elapsed time.
        long dt = new Date().getTime() / 1000;
        long et = Math.abs(dt - UpdatedTime);

        return (GenderItemTime - et > 0) ? GenderItem : -1;
    }

    public int getUserId() {
        return UserId;
    }

    /**
     * Example: with UpdatedTime 1000, now 1300 and GenderItemTime 600, the check is 600 - 300 =
     * 300, so the item is valid. At now 1700 it gives -100, so it has expired.
     */
    public boolean isGenderItemValid() {
        long dt = new Date().getTime() / 1000;
        long et = Math.abs(dt - UpdatedTime);

        return (GenderItemTime - et > 0);
    }

    /**
     * Same elapsed-time rule as isGenderItemValid, applied to IntervalItemTime.
     */
    public boolean isIntervalItemValid() {
        long dt = new Date().getTime() / 1000;
        long et = Math.abs(dt - UpdatedTime);

        long ret = IntervalItemTime - et;

        return (ret > 0);
    }

    /**
     * Same elapsed-time rule, applied to ShowDistanceItemTime.
     */
    public boolean isShowDistItemValid() {
        long dt = new Date().getTime() / 1000;
        long et = Math.abs(dt - UpdatedTime);

        long ret = ShowDistanceItemTime - et;

        return (ret > 0);
    }

    public boolean isValid() {
        return (UserId >= 0);
    }

    public void setBlockCount(int blockCount) {
        BlockCount = blockCount;
    }

    public void setDeviceToken(String devToken) {
        DeviceToken = devToken;
    }

    public void setExtUserId(int extUserId) {
        ExtUserId = extUserId;
    }

    public void setFreePoint(int freePoint) {
        FreePoint = freePoint;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public void setGenderItem(int item) {
        GenderItem = item;
    }

    public void setGenderItemTime(long time) {
        GenderItemTime = time;
    }

    public void setIntervalItem(int item) {
        IntervalItem = item;
    }

    public void setIntervalItemTime(long itemTime) {
        IntervalItemTime = itemTime;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    /**
     * Sets identity, item codes, status and block count only. Item times, location, token and
     * points stay unchanged.
     */
    public void setProfileInfo(int userId, int gender, int genderItem, int intervalItem, int status, int blockCount) {
        this.UserId = userId;
        this.Gender = gender;
        this.GenderItem = genderItem;
        this.IntervalItem = intervalItem;
        this.Status = status;
        this.BlockCount = blockCount;
    }


    public void setShowDistanceItemTime(long showDistTime) {
        ShowDistanceItemTime = showDistTime;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setUpdatedTime(long updatedTime) {
        UpdatedTime = updatedTime;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

}
