/*
 * Keeps the signed-in user's profile and activity counts in one process-wide object backed by
 * key/value preferences. The first getInstance() call loads every field from storage; after that,
 * callers change the public fields and call save() to write them back, while each count setter
 * updates its field and its preference in one step. delete() clears both the stored values and the
 * in-memory fields but keeps the same object, so later getInstance() calls see an empty profile.
 * Count getters turn missing values into "0", and hasLogin() decides from the user id whether
 * anyone is signed in.
 */
package com.cyveren.ingredientspedia.user;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = -2157665543254119884L;
    /**
     * Filled lazily by getInstance(); every caller shares this one object, so a change made
     * through it is seen everywhere before save() runs.
     */
    public static UserInfo instance;

    public String email;
    public String password;
    public String nick;
    public String userPhoto;
    public String user_large_photo;
    public String gender;
    public String userid;
    public String mobile;
    public String location;
    public String userCover;
    /**
     * Numeric fields default to 0 when their stored text is absent or cannot be parsed.
     */
    public int point;
    public int verified;
    public String sign;
    public int setted_email;

    /**
     * Flag stored as text; setRequestedEmail() writes "1", and hasRequestedEmail() treats empty or
     * the text "null" as not set.
     */
    private String requested_email;

    /**
     * Counts are kept as text exactly as stored, so the getters, not these fields, supply the "0"
     * default.
     */
    private String createRecipeCount;
    private String userFootprintCount;
    private String userFriendCount;
    private String userDiaryCount;
    private String userFollowerCount;
    private String userFavorCount;
    private String userUnreadMessageCount;
    private String userFavorLocationsCount;
    private String userFavorDiariesCount;

    /**
     * Holds the application context passed by getInstance(); setUserFavorRecipeCount() uses it
     * since that setter takes no context.
     */
    private Context context;

    /**
     * Reads every field from preferences once; later writes to storage by other code are not
     * picked up until a new instance is made.
     */
    protected UserInfo(Context context) {
        this.context = context;
        email = SharePersistent.getInstance().getPerference(context, Keys.USER_EMAIL);
        password = SharePersistent.getInstance().getPerference(context, Keys.USER_PASSWORD);
        nick = SharePersistent.getInstance().getPerference(context, Keys.USER_NICK);
        userPhoto = SharePersistent.getInstance().getPerference(context, Keys.USER_PHOTO);
        user_large_photo = SharePersistent.getInstance().getPerference(context, Keys.USER_LARGE_PHOTO);
        gender = SharePersistent.getInstance().getPerference(context, Keys.USER_GENDER);
        userid = SharePersistent.getInstance().getPerference(context, Keys.USER_ID);
        mobile = SharePersistent.getInstance().getPerference(context, Keys.USER_MOBILE);
        location = SharePersistent.getInstance().getPerference(context, Keys.USER_LOCATION);
        userCover = SharePersistent.getInstance().getPerference(context, Keys.USER_COVER);
        // Both parses share one try block: if the point value fails to parse, the verified parse
        // is skipped and verified stays 0, while a point that parses keeps its value even if
        // verified then fails.
        try {
            point = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_POINT));
            verified = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_VERIFIED));
        } catch (Exception e) {
        }
        sign = SharePersistent.getInstance().getPerference(context, Keys.USER_SIGN);
        // Any parse failure here, including a missing value, sets 0 explicitly.
        try {
            setted_email = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_SETTED_EMAIL));
        } catch (Exception e) {
            setted_email = 0;
        }

        requested_email = SharePersistent.getInstance().getPerference(context, Keys.REQUESTED_EMAIL);

        createRecipeCount = SharePersistent.getInstance().getPerference(context, Keys.USER_CREATE_RECIPE_COUNT);
        userFootprintCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOOTPRINT_COUNT);
        userFriendCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWING);
        userDiaryCount = SharePersistent.getInstance().getPerference(context, Keys.USER_DIARY_COUNT);
        userFollowerCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWER_COUNT);
        userFavorCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
        userUnreadMessageCount = SharePersistent.getInstance().getPerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
        userFavorLocationsCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FAVOR_LOCATIONS_COUNT);
        userFavorDiariesCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FAVOR_DIARIES_COUNT);
    }

    /**
     * Wrapping the argument with getApplicationContext() keeps the long-lived singleton from
     * holding an activity; only the first call's context is used.
     */
    public static UserInfo getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Signed in means a non-empty id other than "0", the placeholder LoginModel sends when no id
     * is stored.
     */
    public boolean hasLogin() {
        return !Tools.isEmptyString(userid) && !userid.equals("0");
    }

    /**
     * Writes every in-memory field back to its key; the numeric fields are stored as text, e.g.
     * verified 1 becomes "1", so the constructor can parse them again.
     */
    public void save(Context context) {
        SharePersistent.getInstance().savePerference(context, Keys.USER_EMAIL, email);
        // The password is kept in memory only; a copy that an earlier save wrote is removed.
        SharePersistent.getInstance().deletePerference(context, Keys.USER_PASSWORD);
        SharePersistent.getInstance().savePerference(context, Keys.USER_NICK, nick);
        SharePersistent.getInstance().savePerference(context, Keys.USER_PHOTO, userPhoto);
        SharePersistent.getInstance().savePerference(context, Keys.USER_LARGE_PHOTO, user_large_photo);
        SharePersistent.getInstance().savePerference(context, Keys.USER_GENDER, gender);
        SharePersistent.getInstance().savePerference(context, Keys.USER_ID, userid);
        SharePersistent.getInstance().savePerference(context, Keys.USER_MOBILE, mobile);
        SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATION, location);
        SharePersistent.getInstance().savePerference(context, Keys.USER_COVER, userCover);
        SharePersistent.getInstance().savePerference(context, Keys.USER_SIGN, sign);
        SharePersistent.getInstance().savePerference(context, Keys.USER_VERIFIED, verified + "");
        SharePersistent.getInstance().savePerference(context, Keys.USER_POINT, point + "");
        SharePersistent.getInstance().savePerference(context, Keys.USER_SETTED_EMAIL, setted_email + "");

        SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);

        // save else data
        SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT, userUnreadMessageCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVOR_LOCATIONS_COUNT, userFavorLocationsCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVOR_DIARIES_COUNT, userFavorDiariesCount);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
    }

    /**
     * Removes every stored key, including the password, then resets the fields so this same
     * instance reads as signed out.
     */
    public void delete(Context context) {
        SharePersistent.getInstance().deletePerference(context, Keys.USER_EMAIL);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_NICK);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_PASSWORD);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_PHOTO);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_LARGE_PHOTO);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_GENDER);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_ID);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_MOBILE);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_LOCATION);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_COVER);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_SIGN);

        SharePersistent.getInstance().deletePerference(context, Keys.USER_CREATE_RECIPE_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FOOTPRINT_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWING);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWER_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_DIARY_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FAVOR_LOCATIONS_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FAVOR_DIARIES_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_VERIFIED);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_POINT);
        SharePersistent.getInstance().deletePerference(context, Keys.USER_SETTED_EMAIL);
        SharePersistent.getInstance().deletePerference(context, Keys.REQUESTED_EMAIL);
        email = null;
        password = null;
        nick = null;
        userid = null;
        userPhoto = null;
        user_large_photo = null;
        gender = null;
        mobile = null;
        location = null;
        userCover = null;
        sign = null;
        // Numeric fields go back to 0, matching the default the constructor uses when nothing is
        // stored.
        verified = 0;
        point = 0;
        setted_email = 0;

        requested_email = null;

        userUnreadMessageCount = null;
        createRecipeCount = null;
        userFootprintCount = null;
        userFriendCount = null;
        userDiaryCount = null;
        userFollowerCount = null;
        userFavorLocationsCount = null;
        userFavorDiariesCount = null;
        userFavorCount = null;
    }

    /**
     * Each count setter clamps a negative value to 0, e.g. -3 is saved as "0", then updates the
     * field and its preference together.
     */
    public void setUserCreateRecipeCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        createRecipeCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
    }

    public void setUserFootprintCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userFootprintCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
    }

    public void setUserFriendsCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userFriendCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
    }

    public void setUserFollowerCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userFollowerCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
    }

    public void setUserDiaryCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userDiaryCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
    }

    public void setUserFavorLocationsCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userFavorLocationsCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVOR_LOCATIONS_COUNT, userFavorLocationsCount);
    }

    public void setUserFavorDiariesCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        userFavorDiariesCount = String.valueOf(count);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVOR_DIARIES_COUNT, userFavorDiariesCount);
    }

    /**
     * Each count getter returns "0" when the value is empty or is the text "null", otherwise the
     * stored text unchanged.
     */
    public String getUserCreateRecipeCount() {
        if (Tools.isEmptyString(createRecipeCount) || createRecipeCount.equals("null")) {
            return "0";
        } else {
            return createRecipeCount;
        }
    }

    public String getUserFriendsCount() {
        if (Tools.isEmptyString(userFriendCount) || userFriendCount.equals("null")) {
            return "0";
        } else {
            return userFriendCount;
        }
    }

    public String getUserFollowersCount() {
        if (Tools.isEmptyString(userFollowerCount) || userFollowerCount.equals("null")) {
            return "0";
        } else {
            return userFollowerCount;
        }
    }

    public String getUserFavorRecipeCount() {
        if (Tools.isEmptyString(userFavorCount) || userFavorCount.equals("null")) {
            return "0";
        } else {
            return userFavorCount;
        }
    }

    /**
     * Same clamp-and-store rule as the other count setters, but writes through the stored
     * application context instead of a passed one.
     */
    public void setUserFavorRecipeCount(int value){
        if (value < 0) {
            value = 0;
        }
        userFavorCount = String.valueOf(value);
        SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
    }

    public String getUserFootprintCount() {
        if (Tools.isEmptyString(userFootprintCount) || userFootprintCount.equals("null")) {
            return "0";
        } else {
            return userFootprintCount;
        }
    }

    public String getUserDiaryCount() {
        if (Tools.isEmptyString(userDiaryCount) || userDiaryCount.equals("null")) {
            return "0";
        } else {
            return userDiaryCount;
        }
    }

    public String getUserFavorLocationsCount() {
        if (Tools.isEmptyString(userFavorLocationsCount) || userFavorLocationsCount.equals("null")) {
            return "0";
        } else {
            return userFavorLocationsCount;
        }
    }

    public String getUserFavorDiariesCount() {
        if (Tools.isEmptyString(userFavorDiariesCount) || userFavorDiariesCount.equals("null")) {
            return "0";
        } else {
            return userFavorDiariesCount;
        }
    }

    /**
     * True only after setRequestedEmail() has stored its flag and delete() has not cleared it
     * since.
     */
    public boolean hasRequestedEmail() {
        return !Tools.isEmptyString(requested_email) && !requested_email.equals("null");
    }

    /**
     * Marks the flag in memory and in storage at once, so it survives a restart without a later
     * save().
     */
    public void setRequestedEmail(Context context) {
        requested_email = "1";
        SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);
    }

    /**
     * These strings are the preference names on disk; changing one makes values saved under the
     * old name unreadable here.
     */
    protected static class Keys {
        public static final String USER_ID                          = "user_id";
        public static final String USER_FEATURES                    = "user_features";
        public static final String USER_FLAVORS                     = "user_flavors";
        public static final String USER_EMAIL                       = "user_email";
        public static final String USER_PASSWORD                    = "user_password";
        public static final String USER_NICK                        = "user_nick";
        public static final String USER_PHOTO                       = "user_photo";
        public static final String USER_LARGE_PHOTO                 = "user_large_photo";
        public static final String USER_GENDER                      = "gender";
        public static final String USER_MOBILE                      = "user_mobile";
        public static final String USER_LOCATION                    = "user_location";
        public static final String USER_SIGN                        = "user_sign";
        public static final String USER_COVER                       = "user_cover";
        public static final String USER_LAST_LOGIN_TIME             = "user_last_login_time";
        public static final String USER_VERIFIED                    = "user_verified";
        public static final String USER_SETTED_EMAIL                = "setted_email";
        public static final String USER_POINT                       = "user_point";
        public static final String USER_CREATE_RECIPE_COUNT         = "user_create_recipe_count";
        public static final String USER_FOOTPRINT_COUNT             = "user_footprint_count";
        public static final String USER_FOLLOWING                   = "user_following";
        public static final String USER_FAVOR_COUNT                 = "user_favor_count";
        public static final String USER_UNREAD_MESSAGE_COUNT        = "user_unread_message_count";
        public static final String USER_DIARY_COUNT                 = "user_diary_count";
        /**
         * Follower counts are stored under this name, which differs from the "user_following" name
         * used for the following count.
         */
        public static final String USER_FOLLOWER_COUNT              = "user_following_count";
        public static final String USER_FAVORITE_RECIPE_COUNT       = "user_favorite_recipe_count";
        public static final String USER_FAVOR_LOCATIONS_COUNT       = "favor_locations_count";
        public static final String USER_FAVOR_DIARIES_COUNT         = "favor_diaries_count";
        public static final String REQUESTED_EMAIL                  = "requested_email";
    }
}
