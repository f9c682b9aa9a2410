/*
 * Models a conversation: its participants, its messages in list order, an unread counter and
 * cached read markers. The displayed participant and the last read or unread message are worked
 * out lazily and cached in public fields, so later calls return the cached value until something
 * overwrites it. readMessage updates both the counter and the lastRead cache. Paths use the
 * current account's pubId and the server id, falling back to UID, which stays empty until
 * generateUID runs on participants.
 */
package com.dornevan.app.models;

import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.managers.UserManager;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("unused")
public class MessageThread {
    public long sqlId;
    public List<User> participants;
    public List<Message> messages = new ArrayList<>();
    public String id = null;
    public int state;


    @SerializedName("unread_count")
    public int unreadCount = 0;
    public User displayedUser = null;
    public boolean showLastRead = false;
    public Message lastRead = null;
    public Message lastUnRead = null;
    public boolean animating = false;
    public String UID = "";
    public boolean isBryqCrew = false;

    public long mostRecentMessageDate = 0l;
    public int notificationsSent = 0;
    public int screenshotNotificationsSent = 0;

    public boolean hasUnread() {
        return unreadCount > 0;
    }

    /**
     * Returns the cached participant if one is set, otherwise picks one and caches it.
     * Participants with no phone and the current account are skipped. One with a thread-detail
     * name beats one without, and among named ones the case-insensitively smaller name wins, so
     * for amy, Zoe and the current user the result is amy. If nobody else remains, including an
     * empty list, the current user is cached; null participants give null.
     */
    public User displayedUser() {
        UserManager umgr = UserManager.getInstance();
        AccountManager amgr = AccountManager.getInstance();
        if (displayedUser != null) {
            return displayedUser;
        } else if (participants != null && displayedUser == null) {
            boolean iamonlyuser = true;
            for (User u : participants) {

                if (u.phone == null) {
                    continue;
                }

                if (amgr.isCurrentUser(u.phone)) {
                    continue;
                }
                iamonlyuser = false;
                if (displayedUser == null) {
                    //first one
                    displayedUser = u;

                } else if (u.hasThreadDetailDisplayName() && !displayedUser.hasThreadDetailDisplayName()) {
                    displayedUser = u;

                } else if (u.hasThreadDetailDisplayName() && displayedUser.hasThreadDetailDisplayName()) {
                    int val = u.threadDetailDisplayName().toLowerCase().compareTo(displayedUser.threadDetailDisplayName().toLowerCase());
                    if (val < 0) {
                        displayedUser = u;
                    }

                }

            }


            if (iamonlyuser) {
                displayedUser = amgr.getCurrentUser();
            }
            return displayedUser;
        }
        return null;
    }

    /**
     * Caches and returns the earliest message in list order whose read flag is false; if every
     * message is read it stays null and the scan reruns on the next call.
     */
    public Message getLastUnRead() {
        if (lastUnRead == null) {
            for (Message m : messages) {
                if (m.read)
                    continue;
                lastUnRead = m;
                return lastUnRead;
            }
        } else {
            return lastUnRead;
        }
        return lastUnRead;
    }

    /**
     * Walks from the start and stops at the first unread message, so read, read, unread, read
     * caches the second message; it stays null if the first message is unread.
     */
    public Message getLastRead() {
        if(lastRead == null){
            for (Message m : messages) {
                if (!m.read)
                    break;
                lastRead = m;
            }
        }
        return lastRead;
    }

    public boolean getShowLastRead() {
        return showLastRead;
    }

    public void setShowLastRead(boolean shouldShow){
        showLastRead = shouldShow;
    }

    /**
     * An already-read message changes nothing, so repeated calls for one message decrement the
     * counter once, and the counter never drops below zero.
     */
    public void readMessage(Message message) {
        Timber.d("read messageid" + message.fbId);
        //if we havent already processed
        if (!message.read) {
            message.read = true;
            if (unreadCount > 0) {
                unreadCount--;
            }
            lastRead = message;
        }


    }

    public Date getLastMessageTime(){
        Date lastMessageTime;
        // With no messages the current time is returned, otherwise the createAt of the final list
        // element.
        if(messages == null || messages.size() == 0){
            lastMessageTime = new Date();
        }else{
            lastMessageTime = messages.get(messages.size() - 1).createAt;
        }
        return  lastMessageTime;
    }

    public void generateUID() {
        UID = StringUtil.generateUIDUsers(participants);
    }

    public String firebaseUrl() {
        String url = NetworkManager.getFirebaseURL();
        // A base without a trailing slash gets one, so exactly one slash separates it from
        // inboxes.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url + "inboxes/" + AccountManager.getInstance().getCurrentUser().pubId + "/groups/" + (id != null ? id : UID);
    }

    public String firebasePath() {
        return String.format("/inboxes/%s/groups/%s", AccountManager.getInstance().getCurrentUser().pubId, id != null ? id : UID);
    }

    public String firebaseMessagesPath() {
        return String.format("/messages/%s/%s", AccountManager.getInstance().getCurrentUser().pubId, id != null ? id : UID);
    }
}
