/*
 * Signs a user in through the web API and copies the server's reply into the shared UserInfo
 * store. login() gathers the app version, the stored user id, device model, OS version and device
 * id and sends them with the email and password given to the constructor. When the reply parses as
 * a UserLoginBean, save() merges it into the UserInfo singleton and persists it, and only then is
 * the listener told the stored user id. A failed request reports a message instead, and with no
 * listener nothing is reported either way.
 */
package com.cyveren.ingredientspedia.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyveren.ingredientspedia.R;
import com.cyveren.ingredientspedia.bean.UserLoginBean;
import com.cyveren.ingredientspedia.webapi.CyverenWebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.Serializable;

public class LoginModel implements Serializable {

    private static final long     serialVersionUID = 3012539799130732661L;

    private Context               context;
    private String                email;
    private String                password;

    /**
     * May be null, in which case login() still saves a successful reply but reports neither
     * outcome.
     */
    private LoginListener loginListener;

    public interface LoginListener{
        public void onSuccess(String userID);

        public void onFailed(String msg);
    }

    /**
     * Leaves email, password and listener null, so save() then takes the email from the bean and
     * keeps the stored password, while login() would send null credentials.
     */
    public LoginModel(Context context) {
        this(context, null, null, null);
    }

    public LoginModel(Context context, String email, String password,LoginListener loginListener) {
        this.context = context;
        this.email = email;
        this.password = password;
        this.loginListener = loginListener;
    }

    /**
     * Merges a login reply into the UserInfo singleton. Most text fields are overwritten only when
     * the new value is non-empty, so an empty field in the reply keeps what was stored before.
     */
    public void save(UserLoginBean bean) {
        // save userInfo
        if (!Tools.isEmptyString(bean.user_id))
            UserInfo.getInstance(context).userid = bean.user_id;
        // The email typed for this login wins over the one in the reply; the reply's email is used
        // only when this model has none.
        if (!Tools.isEmptyString(email))
            UserInfo.getInstance(context).email = email;
        else if (!Tools.isEmptyString(bean.email))
            UserInfo.getInstance(context).email = bean.email;
        if (!Tools.isEmptyString(bean.nick))
            UserInfo.getInstance(context).nick = bean.nick;
        if (!Tools.isEmptyString(password))
            UserInfo.getInstance(context).password = password;
        if (!Tools.isEmptyString(bean.user_photo))
            UserInfo.getInstance(context).userPhoto = bean.user_photo;

        if (!Tools.isEmptyString(bean.user_large_photo))
            UserInfo.getInstance(context).user_large_photo = bean.user_large_photo;
        if (!Tools.isEmptyString(bean.mobile))
            UserInfo.getInstance(context).mobile = bean.mobile;

        // These three are copied without any emptiness check, so a 0 in the reply replaces a
        // stored value; gender becomes its text form, e.g. 1 becomes "1".
        UserInfo.getInstance(context).gender = bean.gender + "";
        UserInfo.getInstance(context).verified = bean.verified;
        UserInfo.getInstance(context).setted_email = bean.setted_email;
        if (!Tools.isEmptyString(bean.sign))
            UserInfo.getInstance(context).sign = bean.sign;
        if (!Tools.isEmptyString(bean.user_cover))
            UserInfo.getInstance(context).userCover = bean.user_cover;
        if (!Tools.isEmptyString(bean.location))
            UserInfo.getInstance(context).location = bean.location;

        // Persists the profile fields first; each count setter below writes its own preference,
        // clamping a negative count to 0.
        UserInfo.getInstance(context).save(context);

        // save else data
        UserInfo.getInstance(context).setUserFollowerCount(context, bean.followers_count);
        UserInfo.getInstance(context).setUserFriendsCount(context, bean.following_count);
        UserInfo.getInstance(context).setUserCreateRecipeCount(context, bean.recipes_count);
        UserInfo.getInstance(context).setUserDiaryCount(context, bean.diaries_count);
    }

    /**
     * Sends the request and returns at once; the outcome arrives through the listener callbacks.
     */
    public void login() {
        String ver = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Strips the dots from the version name, e.g. "2.4.1" becomes "241"; if the package
            // lookup fails the version is sent as "".
            ver = info.versionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(e);
        }

        String userId = UserInfo.getInstance(context).userid;
        if (Tools.isEmptyString(userId)) {
            // "0" stands for no signed-in user, the same value UserInfo.hasLogin() treats as
            // signed out.
            userId = "0";
        }
        // The OS argument joins the SDK level and release with a comma, e.g. "23,6.0".
        Protocol p = CyverenWebAPI.getLogin(context, email, password, userId, ver, Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE, Device.getInstance(context).getTelephonyManager().getDeviceId());
        p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
            @Override
            public void onResult(Bean bean) {
                // Saving before notifying means the id passed to onSuccess is the stored one,
                // which keeps the previous id if the reply's user_id was empty.
                LoginModel.this.save((UserLoginBean)bean);
                if(loginListener != null){
                    loginListener.onSuccess(UserInfo.getInstance(context).userid);
                }
            }

            @Override
            public void onException(Exception ex) {
                if(loginListener != null){
                    // A WebAPIException carries a message meant for the user; any other failure is
                    // reported with the app's generic I/O error text.
                    if(ex instanceof WebAPIException){
                        loginListener.onFailed(ex.getMessage());
                    } else {
                        loginListener.onFailed(context.getString(R.string.IOExceptionPoint));
                    }
                }
            }
        });
    }
}
