/*
 * Runs a two-stage Renren login on top of OAuthObject: an implicit-grant authorize request yields
 * an access token parsed from a callback URL, then a secondary POST trades that token for a
 * session key, session secret, user id and lifetime. Those values are written to shared
 * preferences by saveToken and reloaded by restoreToken when isSessionKeyValid finds the in-memory
 * session missing or expired. The REST methods send the token and session key to a single
 * endpoint, each signed by prepareParams with an MD5 of the sorted parameters followed by the
 * session secret, so a session must be fetched or restored before any call.
 */
package com.cyveren.ingredientspedia.social.renren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrenOAuthObject extends OAuthObject {

    public static final String AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";

    /**
     * The same five preference keys are used by saveToken, restoreToken and clearSession, so
     * adding a persisted value means updating all three.
     */
    private static final String KEY_ACCESS_TOKEN = "renren_access_token";
    private static final String KEY_ACCESS_TOKEN_EXPIRESIN = "renren_access_token_expires";
    private static final String KEY_ACCESS_TOKEN_UID = "renren_uid";
    private static final String KEY_ACCESS_SESSION_KEY = "renren_access_session_token";
    private static final String KEY_ACCESS_SESSION_SECRET = "renren_access_session_token_secret";

    private static final String SESSION_KEY_URL = "https://graph.renren.com/renren_api/session_key";

    private long userId;
    /**
     * Absolute expiry in epoch milliseconds; it stays 0 until a session is fetched or restored,
     * which makes isSessionKeyValid treat a new object as expired.
     */
    private long expireTime;
    private String sessionKey;
    private String sessionSecret;
    private String redirectUrl = "http://www.app.example";

    /**
     * The key and secret are read from RenrenHelper at construction, so RenrenHelper.setConfig
     * must have run first or empty strings are used.
     */
    public RenrenOAuthObject(Context context) {
        super(RenrenHelper.API_KEY, RenrenHelper.API_SECRET);

        setAuthorize(AUTHORIZE_URL, redirectUrl);

        setChannel(3);

    }

    /**
     * Pulls the "access_token_url" extra and parses its parameters; success requires that neither
     * "error" nor "error_code" is present, and on failure accessToken keeps whatever value it had
     * before.
     */
    public boolean parseOAuth(final Context context, final Intent data) {

        String url = data.getStringExtra("access_token_url");
        Bundle values = Utils.parseUrl(url);

        boolean success = false;
        String error = values.getString("error");
        String error_code = values.getString("error_code");
        if (error == null && error_code == null) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            accessToken = new AccessToken(token);
            accessToken.setExpiresIn(expires_in);

            Logger.e("Expires : " + accessToken.getExpiresIn());

            success = true;
        }

        return success;

    }

    @Override
    public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        boolean success = false;

        // The token comes from the base-class activity field; requestCode and resultCode do not
        // affect the result.
        success = parseOAuth(activity, data);

        if (!success) {
            success = false;
        }

        return success;
    }

    @Override
    public boolean needSecondaryAuthorize() {
        return true;
    }

    @Override
    public void onSecondaryAuthorize(Context context) {
        try {
            // Order matters: saveToken runs only after getSessionKey has filled the session fields
            // it writes; a JSON parse failure there is a RuntimeException and escapes this catch.
            getSessionKey(context);
            saveToken(context);
        } catch (OAuth20Exception e) {
            Logger.w(e);
            clearSession(context);
        }
    }

    public long getCurrentUid() {
        return userId;
    }

    /**
     * Example: expires_in of 3600 seconds becomes 3,600,000 ms, added to the current time to give
     * expireTime.
     */
    private void getSessionKey(Context context) throws OAuth20Exception {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new OAuth20Exception("accessToken is null");
        }

        Param params = new Param();
        params.append("oauth_token", accessToken.getToken());

        String response = Utils.openUrl(SESSION_KEY_URL, "POST", params);

        try {
            final JSONObject json = new JSONObject(response);
            // In case the access token is not correct.
            final String error = json.optString("error", null);
            // Any "error" key aborts before the session fields are touched, so a failed exchange
            // leaves the previous session values in memory.
            if (error != null) {
                throw new OAuth20Exception(json.toString());
            }

            sessionKey = json.getJSONObject("renren_token").getString("session_key");
            sessionSecret = json.getJSONObject("renren_token").getString("session_secret");

            userId = json.getJSONObject("user").getLong("id");
            long expire = json.getJSONObject("renren_token").getLong("expires_in") * 1000;
            long curTime = System.currentTimeMillis();
            expireTime = curTime + expire;
        } catch (JSONException e) {
            Logger.w(e);
            // Malformed JSON is rethrown unchecked rather than as OAuth20Exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected Param getAuthorizeParam() {
        Param params = new Param();
        params.append("client_id", getConsumerKey());
        // With response_type "token" the access token arrives directly in the redirect URL, which
        // parseOAuth later reads; no code exchange follows.
        params.append("response_type", "token");
        params.append("redirect_uri", getRedirectUrl());
        params.append("display", "mobile");

        String[] scope = { "send_invitation", "publish_feed"

        };

        if (scope != null && scope.length > 0) {
            // The scopes are sent space-separated, giving "send_invitation publish_feed".
            String scopeStr = TextUtils.join(" ", scope);
            params.append("scope", scopeStr);
        }

        return params;
    }

    @Override
    public void saveToken(Context context) {
        // Nothing is written when there is no token; expireTime and userId are stored as decimal
        // strings so restoreToken can parse them back.
        if (accessToken != null && accessToken.getToken() != null) {
            SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN, accessToken.getToken());
            SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_EXPIRESIN, expireTime + "");
            SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_UID, userId + "");
            SharePersistent.getInstance().savePerference(context, KEY_ACCESS_SESSION_KEY, sessionKey);
            SharePersistent.getInstance().savePerference(context, KEY_ACCESS_SESSION_SECRET, sessionSecret);
        }
    }

    @Override
    public void restoreToken(Context context) {
        String token = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN);

        // A missing or empty token clears every stored value instead of restoring a partial
        // session.
        if (token == null || token.equals("")) {
            clearSession(context);
        } else {
            accessToken = new AccessToken(token);
            // Expects the expiry and uid that saveToken writes together with the token;
            // Long.parseLong throws if either is absent or not numeric.
            expireTime = Long.parseLong(SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_EXPIRESIN));

            userId = Long.parseLong(SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_UID));
            sessionKey = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_SESSION_KEY);
            sessionSecret = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_SESSION_SECRET);
        }
    }

    @Override
    public boolean isSessionKeyValid(Context context) {
        boolean isValid = true;

        // If the in-memory session looks complete and unexpired, preferences are not read at all;
        // otherwise the stored copy is reloaded and checked once more.
        if (sessionKey == null || sessionSecret == null || System.currentTimeMillis() >= expireTime) {
            restoreToken(context);
            isValid = sessionKey != null && sessionSecret != null && System.currentTimeMillis() < expireTime;
        }

        return isValid;
    }

    @Override
    public void clearSession(Context context) {
        // Only the persisted copies are removed; the in-memory fields keep their current values.
        SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN);
        SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_EXPIRESIN);
        SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_UID);
        SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_SESSION_KEY);
        SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_SESSION_SECRET);
    }
    
    //以下为各种api
    
    String RESTSERVER_URL = "https://api.renren.com/restserver.do";
    
    
    public String getUserInfo(Context context) throws OAuth20Exception {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new OAuth20Exception("accessToken is null");
        }

        try {
            Param params = new Param();
            params.append("method", "users.getInfo");
            params.append("access_token", accessToken.getToken());
            params.append("session_key", sessionKey);
            params.append("format", "json");

            // prepareParams must be the last step, because the signature covers only the
            // parameters appended before it.
            prepareParams(params);
            String ret = Utils.openUrl(context, RESTSERVER_URL, "POST", params, "", "", accessToken);

            Logger.e("result : " + ret);

            return ret;
        } catch (OAuth20Exception e) {
            Logger.w(e);
            // Only the message is carried over to the new exception; the original stack trace is
            // logged above, not chained.
            throw new OAuth20Exception(e.getMessage());
        }
    }
    
    public String updateStatus(Context context,String content) throws OAuth20Exception {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new OAuth20Exception("accessToken is null");
        }

        try {
            Param params = new Param();
            params.append("method", "status.set");
            params.append("access_token", accessToken.getToken());
            params.append("session_key", sessionKey);
            params.append("format", "json");
            
            // The status text is appended before signing so it is covered by the signature.
            params.append("status", content);

            prepareParams(params);
            String ret = Utils.openUrl(context, RESTSERVER_URL, "POST", params, "", "", accessToken);

            Logger.e("result : " + ret);

            return ret;
        } catch (OAuth20Exception e) {
            Logger.w(e);
            throw new OAuth20Exception(e.getMessage());
        }
    }
    
    public String getFriends(Context context) throws OAuth20Exception {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new OAuth20Exception("accessToken is null");
        }

        try {
            Param params = new Param();
            params.append("method", "friends.getFriends");
            params.append("access_token", accessToken.getToken());
            params.append("session_key", sessionKey);
            params.append("format", "json");
            
            prepareParams(params);
            String ret = Utils.openUrl(context, RESTSERVER_URL, "POST", params, "", "", accessToken);

            Logger.e("result : " + ret);

            return ret;
        } catch (OAuth20Exception e) {
            Logger.w(e);
            throw new OAuth20Exception(e.getMessage());
        }
    }

    /**
     * Appends the common fields, then hashes the sorted "key=value" text followed by
     * sessionSecret; for example, params a=1 and b=2 with secret s are signed as md5("a=1b=2s").
     * sig is appended after hashing, so it is not part of the signed text.
     */
    private void prepareParams(Param params) {
        params.append("api_key", RenrenHelper.API_KEY);
        params.append("v", "1.0");
        // The current millisecond time gives each request a distinct call_id.
        params.append("call_id", String.valueOf(System.currentTimeMillis()));
        params.append("xn_ss", "1");

        StringBuffer ret = new StringBuffer();
        ret.append(toAscString(params));
        ret.append(this.sessionSecret);

        params.append("sig", md5(ret.toString()));
    }
    
    public String toAscString(Param params) {
        // Sorting uses String.compareTo, which is case-sensitive and orders uppercase keys before
        // lowercase ones. Pairs are concatenated with no separator between them, and values are
        // used as-is without URL encoding.
        ArrayList<NameValuePair> paramsNoFile = params.toList();

        // 按 key 排序
        Collections.sort(paramsNoFile, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });

        final StringBuilder ret = new StringBuilder();
        final int size = paramsNoFile.size();
        for (int i = 0; i < size; i++) {
            NameValuePair nvp = paramsNoFile.get(i);
            String key = nvp.getName();
            String value = nvp.getValue();
            ret.append(key + "=" + value);
        }

        return ret.toString();
    }
    
    /**
     * Encodes a string with MD5
     * 
     * @param string
     *            The string to be encoded
     * @return A 32-char hexadecimal digit string
     */
    public static String md5(String string) {
        try {
            // Null or whitespace-only input yields null rather than a hash.
            if (string == null || string.trim().length() < 1) {
                return null;
            }
            // UTF-8 is a charset every Java platform must support, so the catch below does not
            // trigger in practice.
            byte[] bytes = string.getBytes("UTF-8");
            return getMD5(bytes);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Encodes a byte array with MD5
     * 
     * @param bytes
     *            Input byte array
     * @return A 32-char hexadecimal digit string
     */
    private static String getMD5(final byte[] bytes) {
        try {
            final MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            final StringBuffer result = new StringBuffer();

            // MD5 gives 16 bytes, and each byte produces two hex digits, for 32 lowercase
            // characters. Printing each nibble separately keeps leading zeros, so byte 0x0A
            // becomes "0a" and not "a". Masking before the unsigned shift stops sign extension:
            // byte -1 gives (0xF0 & -1) >>> 4 = 15, which prints "f".
            for (final byte byteChar : messagedigest.digest(bytes)) {
                result.append(Integer.toHexString((0xF0 & byteChar) >>> 4));
                result.append(Integer.toHexString((0x0F & byteChar)));
            }

            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public int getRequestCode() {
        return 18273;
    }
}
