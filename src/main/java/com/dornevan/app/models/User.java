/*
 * Represents a person, with Gson mapping the server's snake_case keys onto the annotated fields
 * and unannotated fields keeping their Java names. The display-name methods choose among a fixed
 * crew name, the contact name, the username and normalDisplay in a set order. Identity for equals
 * and hashCode is the phone string alone. The Parcelable constructor and writeToParcel share one
 * field order so a User can be passed between Android components.
 */
package com.dornevan.app.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dornevan.app.managers.UserManager;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.File;

@SuppressWarnings("unused")
public class User implements Parcelable {

    public static final String LOG_TAG = "BRYQ:User";
    public long sqlId = -1L;
    public String senderId;
    @SerializedName("pubid")
    public String pubId;
    @SerializedName("status")
    public String status;
    public String contactsName = "";
    @SerializedName("bryq_username")
    public String name = "";
    public String email;
    @SerializedName("phone_formatted")
    public String phone;
    @SerializedName("country_code")
    public String countryCode;
    /**
     * Private and reached only through getAccessToken and setAccesToken, yet still mapped by Gson
     * and written to the parcel.
     */
    @SerializedName("authentication_token")
    private String accessToken;
    @SerializedName("firebase_token")
    public String firebaseToken;
    public Boolean hasAvatar = false;
    public String addressBookImageUriAsString = null;
    public String addressBookUriAsString = null;
    /**
     * Marked transient, so Gson skips both URIs and only the string copies above travel in JSON;
     * the parcel carries both forms.
     */
    public transient Uri addressBookImageUri = null;
    public transient Uri addressBookUri = null;
    public String contactId = null;
    public Boolean isContact = false;
    @SerializedName("is_member")
    public boolean isMember = false;
    @SerializedName("new_user")
    public boolean newUser = false;
    public Boolean isCrew = false;
    public boolean isRecent = false;
    public Boolean syncContacts = false;
    public Boolean seenTapHoldToopTip = true;
    public Boolean seenStartTooltip = false;
    public Boolean seenFindFriendsTooltip = false;
    public Boolean hasBlockedUser = false;
    public String normalDisplay = "";
    public String shortDisplay = "";
    @SerializedName("first_name")
    public String bryqFirstName = null;
    @SerializedName("last_name")
    public String bryqLastName = null;
    @SerializedName("profile_photo_url")
    public String profilePhotoUrl = null;
    @SerializedName("profile_photo_circle_url")
    public String profilePhotoCircleUrl = null;
    @SerializedName("profile_photo_640_url")
    public String profilePhoto640Url = null;
    public boolean profilePhotoUpdated = false;
    public int state = 0;


    public User() {
    }


    /**
     * Returns the text before the first space, so Ana Lee gives Ana. The crew phone keeps the full
     * name, a null name gives an empty string, and a leading space (index 0) returns the whole
     * name.
     */
    public String firstName() {
        if (name == null)
            return "";

        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return name;
        }

        if (name.indexOf(" ") > 0) {
            return name.substring(0, name.indexOf(" "));
        }
        return name;
    }

    /**
     * Same rule on the trimmed contact name, so '  Ana Lee ' gives Ana; for the crew phone the
     * username is returned instead.
     */
    public String firstNameContacts() {
        if (contactsName == null)
            return "";

        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return name;
        }

        if (contactsName.trim().indexOf(" ") > 0) {
            return contactsName.trim().substring(0, contactsName.trim().indexOf(" "));
        }
        return contactsName.trim();
    }

    public String lastNameContacts() {
        // Returns everything after the first space only when that space is at index 2 or later and
        // at least one character follows it: Al Bo (space at 2, length 5) gives Bo, while A Bo
        // gives an empty string. contactsName must not be null here.
        return contactsName.indexOf(" ") >= 2 && contactsName.indexOf(" ") <= contactsName.length() - 2 ? contactsName.substring(contactsName.indexOf(" ") + 1, contactsName.length()) : "";
    }

    public String lastName() {
        // Same rule applied to the username: Ana Lee gives Lee.
        return name.indexOf(" ") >= 2 && name.indexOf(" ") <= name.length() - 2 ? name.substring(name.indexOf(" ") + 1, name.length()) : "";
    }

    /**
     * Priority: fixed crew name, then first word of the contact name, then first word of the
     * username, then normalDisplay.
     */
    public String threadDetailDisplayName() {
        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return UserManager.BRYQ_CREW_NAME;
        }
        if (StringUtil.notEmpty(contactsName)) {
            return firstNameContacts();
        }
        if (StringUtil.notEmpty(name)) {
            return firstName();
        }
        return normalDisplay;
    }

    /**
     * Mirrors the first three branches of threadDetailDisplayName, so false means that method
     * would fall through to normalDisplay.
     */
    public boolean hasThreadDetailDisplayName() {
        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return true;
        }
        return StringUtil.notEmpty(name) || StringUtil.notEmpty(contactsName);
    }

    /**
     * Non-contacts show their formatted phone, plus a new line and the username's first word in
     * parentheses when a username exists. Contacts follow the same order as
     * threadDetailDisplayName. isContact is unboxed, so it must not be null.
     */
    public String threadDisplayName() {
        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return UserManager.BRYQ_CREW_NAME;
        }
        if (!isContact){
            String numberString = PhoneUtil.normalDisplay(this.phone);
            if(StringUtil.notEmpty(name)){
                numberString = numberString + System.getProperty("line.separator") + "(" + firstName() + ")";
            }
            return numberString;
        }
        if (StringUtil.notEmpty(contactsName)) {
            return firstNameContacts();
        }
        if (StringUtil.notEmpty(name)) {
            return firstName();
        }
        return normalDisplay;
    }

    public boolean hasThreadDisplayName() {
        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return true;
        }
        return StringUtil.notEmpty(name) || StringUtil.notEmpty(contactsName);
    }

    /**
     * Same priority as threadDetailDisplayName but returns full names rather than first words.
     */
    public String contactsDisplayName() {
        if (phone != null && phone.equals(UserManager.BRYQ_CREW_PHONE)) {
            return UserManager.BRYQ_CREW_NAME;
        }
        if (StringUtil.notEmpty(contactsName)) {
            return contactsName;
        }
        if (StringUtil.notEmpty(name)) {
            return name;
        }
        return normalDisplay;
    }

    public boolean hasContactsDisplayName() {
        // Delegates, so it applies the same name checks as the thread display.
        return hasThreadDisplayName();
    }

    public String normalizedPhone() {
        // A null phone yields an empty string instead of calling PhoneUtil.
        return phone != null ? PhoneUtil.normalizePhone(phone) : "";
    }

    @Override
    public String toString() {
        // Falls back to the phone when name is null or empty, and the phone can itself be null.
        return name != null && name.length() > 0 ? name : phone;
    }

    public boolean hasCachedBryqAvatar(Context c) {
        // The Context is unused; the answer depends only on a non-empty profilePhotoUrl and the
        // profilePhotoUpdated flag.
        if (StringUtil.notEmpty(profilePhotoUrl) && profilePhotoUpdated) {
            return true;
        }
        return false;
    }

    public File getCachedCircleAvatar(Context c) {
        // Returns null when pubId is empty, since the file name is keyed by it.
        if (StringUtil.empty(pubId)) {
            return null;
        }
        File cacheDir = c.getApplicationContext().getFilesDir();
        File cacheDirRound = new File(cacheDir, "bryq/avatars/round");
        // For pubId p1 this names bryq/avatars/round/p1_rnd.png under the app's files directory;
        // the file is only named here, not checked or created.
        File circleFile = new File(cacheDirRound, pubId + "_rnd.png");
        return circleFile;
    }

    /**
     * Same layout under a square folder, with files keyed by pubId, and null too when pubId is
     * empty.
     */
    public File getCachedSquareAvatar(Context c) {
        if (StringUtil.empty(pubId)) {
            return null;
        }
        // As with the circle variant, the File is built without touching the file system.
        File cacheDir = c.getApplicationContext().getFilesDir();
        File cacheDirSquare = new File(cacheDir, "bryq/avatars/square");
        File squareFile = new File(cacheDirSquare, pubId + "_sqr.png");
        return squareFile;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContactsName() {
        return contactsName;
    }

    public void setContactsName(String contactsName) {
        this.contactsName = contactsName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Uri getAddressBookImageUri() {
        return addressBookImageUri;
    }

    public void setAddressBookImageUri(Uri addressBookImageUri) {
        this.addressBookImageUri = addressBookImageUri;
    }

    public Uri getAddressBookUri() {
        return addressBookUri;
    }

    public void setAddressBookUri(Uri addressBookUri) {
        this.addressBookUri = addressBookUri;
    }

    public String getAddressBookImageUriAsString() {
        return addressBookImageUriAsString;
    }

    public void setAddressBookImageUriAsString(String addressBookImageUriAsString) {
        this.addressBookImageUriAsString = addressBookImageUriAsString;
    }

    public String getAddressBookUriAsString() {
        return addressBookUriAsString;
    }

    public void setAddressBookUriAsString(String addressBookUriAsString) {
        this.addressBookUriAsString = addressBookUriAsString;
    }

    public Boolean getHasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(Boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Boolean getIsContact() {
        return isContact;
    }

    public void setIsContact(Boolean isContact) {
        this.isContact = isContact;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public Boolean getSyncContacts() {
        return syncContacts;
    }

    public void setSyncContacts(Boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public Boolean getSeenTapHoldToopTip() {
        return seenTapHoldToopTip;
    }

    public void setSeenTapHoldToopTip(Boolean seenTapHoldToopTip) {
        this.seenTapHoldToopTip = seenTapHoldToopTip;
    }

    public Boolean getSeenStartTooltip() {
        return seenStartTooltip;
    }

    public void setSeenStartTooltip(Boolean seenStartTooltip) {
        this.seenStartTooltip = seenStartTooltip;
    }

    public Boolean getSeenFindFriendsTooltip() {
        return seenFindFriendsTooltip;
    }

    public void setSeenFindFriendsTooltip(Boolean seenFindFriendsTooltip) {
        this.seenFindFriendsTooltip = seenFindFriendsTooltip;
    }

    public Boolean getHasBlockedUser() {
        return hasBlockedUser;
    }

    public void setHasBlockedUser(Boolean hasBlockedUser) {
        this.hasBlockedUser = hasBlockedUser;
    }

    public String getNormalDisplay() {
        return normalDisplay;
    }

    public void setNormalDisplay(String normalDisplay) {
        this.normalDisplay = normalDisplay;
    }

    public String getShortDisplay() {
        return shortDisplay;
    }

    public void setShortDisplay(String shortDisplay) {
        this.shortDisplay = shortDisplay;
    }

    public String getBryqFirstName() {
        return bryqFirstName;
    }

    public void setBryqFirstName(String bryqFirstName) {
        this.bryqFirstName = bryqFirstName;
    }

    public String getBryqLastName() {
        return bryqLastName;
    }

    public void setBryqLastName(String bryqLastName) {
        this.bryqLastName = bryqLastName;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public String getProfilePhotoCircleUrl() {
        return profilePhotoCircleUrl;
    }

    public void setProfilePhotoCircleUrl(String profilePhotoCircleUrl) {
        this.profilePhotoCircleUrl = profilePhotoCircleUrl;
    }

    public String getProfilePhoto640Url() {
        return profilePhoto640Url;
    }

    public void setProfilePhoto640Url(String profilePhoto640Url) {
        this.profilePhoto640Url = profilePhoto640Url;
    }

    @Override
    public boolean equals(Object u) {
        // Identity is the phone string only: two distinct objects with null phones are never
        // equal, and users with equal phones match whatever their other fields hold.
        if (this == u) return true;
        if (!(u instanceof User)) return false;
        String otherPhone = ((User) u).phone;
        return otherPhone != null && otherPhone.equals(phone);
    }

    @Override
    public int hashCode() {
        // Hashes the same phone that equals uses, with 0 for null, so equal users share a hash.
        return phone != null ? phone.hashCode() : 0;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read. firebaseToken,
     * seenFindFriendsTooltip and profilePhotoUpdated are not in the parcel, so a copy keeps their
     * initializer values.
     */
    private User(Parcel in) {
        sqlId = in.readLong();
        senderId = in.readString();
        pubId = in.readString();
        status = in.readString();
        contactsName = in.readString();
        name = in.readString();
        email = in.readString();
        phone = in.readString();
        countryCode = in.readString();
        accessToken = in.readString();
        // Boolean wrappers go through readValue so a null survives the round trip, while primitive
        // flags use a single byte.
        hasAvatar = (Boolean) in.readValue(Boolean.class.getClassLoader());
        addressBookImageUriAsString = in.readString();
        addressBookUriAsString = in.readString();
        addressBookImageUri = in.readParcelable(Uri.class.getClassLoader());
        addressBookUri = in.readParcelable(Uri.class.getClassLoader());
        contactId = in.readString();
        isContact = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isMember = in.readByte() != 0;     //myBoolean == true if byte != 0
        isCrew = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isRecent = in.readByte() != 0;     //myBoolean == true if byte != 0
        syncContacts = (Boolean) in.readValue(Boolean.class.getClassLoader());
        seenTapHoldToopTip = (Boolean) in.readValue(Boolean.class.getClassLoader());
        seenStartTooltip = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hasBlockedUser = (Boolean) in.readValue(Boolean.class.getClassLoader());
        normalDisplay = in.readString();
        shortDisplay = in.readString();
        bryqFirstName = in.readString();
        bryqLastName = in.readString();
        profilePhotoUrl = in.readString();
        profilePhotoCircleUrl = in.readString();
        profilePhoto640Url = in.readString();
        state = in.readInt();
        newUser = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract for the Parcel constructor.
        dest.writeLong(sqlId);
        dest.writeString(senderId);
        dest.writeString(pubId);
        dest.writeString(status);
        dest.writeString(contactsName);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(countryCode);
        dest.writeString(accessToken);
        dest.writeValue(hasAvatar);
        dest.writeString(addressBookImageUriAsString);
        dest.writeString(addressBookUriAsString);
        // A null URI is written as null and read back as null.
        dest.writeParcelable(addressBookImageUri, 0);
        dest.writeParcelable(addressBookUri, 0);
        dest.writeString(contactId);
        dest.writeValue(isContact);
        dest.writeByte((byte) (isMember ? 1 : 0));     //if myBoolean == true, byte == 1
        dest.writeValue(isCrew);
        dest.writeByte((byte) (isRecent ? 1 : 0));     //if myBoolean == true, byte == 1
        dest.writeValue(syncContacts);
        dest.writeValue(seenTapHoldToopTip);
        dest.writeValue(seenStartTooltip);
        dest.writeValue(hasBlockedUser);
        dest.writeString(normalDisplay);
        dest.writeString(shortDisplay);
        dest.writeString(bryqFirstName);
        dest.writeString(bryqLastName);
        dest.writeString(profilePhotoUrl);
        dest.writeString(profilePhotoCircleUrl);
        dest.writeString(profilePhoto640Url);
        dest.writeInt(state);
        dest.writeByte((byte) (newUser ? 1 : 0));
    }

    /**
     * Android looks up this static field by name to rebuild Users from a parcel, including arrays
     * of them.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int i) {
            return new User[i];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Apart from Gson and the Parcel constructor, this is the only writer of accessToken.
     */
    public void setAccesToken(String accesToken) {
        this.accessToken = accesToken;
    }
}
