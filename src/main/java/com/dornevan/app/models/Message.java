/*
 * Holds one chat message as Gson maps it from JSON, with serialized names renaming four fields,
 * plus local state such as the integer state code, read flag and image URLs. Its helpers read the
 * AccountManager and UserManager singletons at call time, so ownership and the built path follow
 * whichever account is current when they run.
 */
package com.dornevan.app.models;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("unused")
public class Message {
    public static int READY = 1;
    public static int NEW = 2;
    public static int IMAGE_DL_INIT = 3;
    public static int IMAGE_DL_STARTED = 4;
    public static int IMAGE_DL_FAILED = 5;
    public static int DELETED_PENDING = 6;
    public static int SCREENSHOT_PENDING = 7;
    public long sqlId;
    @SerializedName("created_at")
    public Date createAt;
    public String text;
    @SerializedName("final_text")
    public String finalText;
    public String fbId;
    @SerializedName("message_pubid")
    public String pubId;
    public int playbackTime = 0;
    public int secondsViewed;
    public User owner = null;
    public Boolean read = false;
    public Boolean isWelcomeMessage = false;
    public String threadId = null;
    public int state = NEW;
    public long groupSqlId;
    @SerializedName("image_url")
    public String imageUrl = null;
    public String photoMobileUrl = null;
    public String photoThumbnailUrl = null;
    public Boolean isScreenshotWarning = false;
    public Boolean youDidTakeScreenshot = false;

    public boolean isOwnMessage() {
        AccountManager amgr = AccountManager.getInstance();
        return amgr.isCurrentUser(owner);
    }

    /**
     * Looks the sender up again in UserManager by the owner's normalized phone instead of
     * returning owner itself, so the result is the manager's record; owner must be set.
     */
    public User user() {
        UserManager umgr = UserManager.getInstance();
        return umgr.getUser(owner.normalizedPhone());
    }

    public String firebasePath() {
        // Example: current pubId p1, threadId t9 and fbId m3 give /messages/p1/t9/m3.
        return String.format("/messages/%s/%s/%s", AccountManager.getInstance().getCurrentUser().pubId, threadId, fbId);
    }

    public boolean hasImage() {
        // Either a thumbnail or a full image URL is enough.
        return StringUtil.notEmpty(photoThumbnailUrl) || StringUtil.notEmpty(imageUrl);
    }

    public boolean isValid()
    {
        // The ownership, lookup and path helpers above all depend on these two fields.
        return owner != null && threadId != null;
    }
}
