/*
 * Signs a user in from a login screen, either with email and password through LoginModel or by
 * authorizing a Weibo, QZone or Renren account and exchanging its id with the server. Each path
 * ends in the shared handler: message 1 shows success, starts a background refresh of the stored
 * user profile and closes the screen, and message 2 shows an error. The third-party paths go
 * through checkLogin. If the account is bound, the returned login is saved; if not, the user is
 * sent to the binding screen. Renren can also arrive through onActivityResult, which may run a
 * second authorization on a worker thread before a direct third-party login.
 */
package com.cyveren.ingredientspedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.EditUserInfoBean;
import com.cyveren.ingredientspedia.bean.UserInfoBean;
import com.cyveren.ingredientspedia.bean.UserLoginBean;
import com.cyveren.ingredientspedia.bean.Users;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.social.QZone;
import com.cyveren.ingredientspedia.social.renren.RenrenOAuthObject;
import com.cyveren.ingredientspedia.social.sinaweibo.SinaWeibo;
import com.cyveren.ingredientspedia.social.sinaweibo.UserMessage;
import com.cyveren.ingredientspedia.social.sinaweibo.WeiboHelper;
import com.cyveren.ingredientspedia.user.LoginModel;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.tencent.tauth.TencentOpenAPI;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Any third-party callback may run off the main thread, so UI work is wrapped in runOnUiThread or
 * routed through the handler.
 */
public class LoginActivity extends BaseActivity {

    private EditText emailEdit;

    private EditText passwordEdit;

    private Button registBtn;

    private TextView forgetPassword;

    /**
     * Replaced on every email login; the third-party paths build their own local LoginModel
     * instead.
     */
    private LoginModel loginModel;

    /** Sina Weibo授权分享id */
    public static String CHANNEL_SINA = "1";

    /** Qzone授权分享id */
    public static String CHANNEL_QZONE = "2";

    /** Renren授权分享id */
    public static String CHANNEL_RENREN = "3";

    /**
     * Created lazily on the first QQ click and then reused, so the auth callback reads mOpenId
     * from the same instance that ran the authorization.
     */
    private QZone qzone;

    /**
     * Created lazily on the first Renren click; onActivityResult checks it for null because a
     * result may come back before any Renren click.
     */
    private RenrenOAuthObject renren;

    /**
     * Built with the no-argument constructor while the activity is created, so it is tied to the
     * main thread's looper. Login callbacks from any thread can post to it and have their UI work
     * run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Message 1 is sent after any successful login, whether by email, by an existing
            // binding or by third-party login.
            if (msg.what == 1) {
                Common.dismissProgress();
                Common.showToast(context, "登录成功", Toast.LENGTH_SHORT);
                try {
                    // Reads the saved user id, so it must run after the login result has been
                    // stored; any exception it throws, such as a non-numeric id, is swallowed
                    // here.
                    getUserInfo();
                } catch (Exception e) {
                }
                // Closes the screen at once; getUserInfo's result arrives later and writes through
                // the application context, not this activity.
                finish();
            } else if (msg.what == 2) {
                // Message 2 carries the error text in obj, as packed by Message.obtain(handler, 2,
                // text).
                Common.dismissProgress();
                Common.showToast(context, (String) msg.obj, Toast.LENGTH_SHORT);
            }
        };
    };

    @Override
    public void free() {
    }

    /**
     * Returns false from the BaseActivity hook because this is the screen where the user logs in.
     */
    protected boolean needLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view ids below must exist in a_login, or the findViewById casts and listener calls
        // fail.
        setContentView(R.layout.a_login);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        centerView.setText("登录");
        titleBar.addCenterView(centerView);
        TextView leftView = (TextView) View.inflate(context, R.layout.v_title_left_button, null);
        titleBar.addLeftView(leftView);
        // The title bar's left button works as a back button and closes the screen.
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        forgetPassword = (TextView) findViewById(R.id.forgetPassowrd);
        // Opens the password-recovery page inside WebActivity, passing the URL under the
        // "web_view_url" extra.
        forgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String uri = "http://m.recipes.example/main/forgetpassword";
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("web_view_url", uri);
                startActivity(intent);
            }
        });
        emailEdit = (EditText) findViewById(R.id.login_edittext_email);
        passwordEdit = (EditText) findViewById(R.id.login_edittext_password);
        Button loginButton = (Button) findViewById(R.id.confirm);
        // The email is checked after trimming and the password as typed; both must be non-empty
        // before any network work starts.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String userName = emailEdit.getEditableText().toString().trim();
                String password = passwordEdit.getEditableText().toString();
                if (userName == null || userName.length() == 0) {
                    showMessage("请输入邮箱");
                    return;
                }
                if (password == null || password.length() == 0) {
                    showMessage("请输入密码");
                    return;
                }
                // loginCyveren reads the fields again rather than taking these values.
                loginCyveren();
            }
        });
        registBtn = (Button) findViewById(R.id.confirm_regist);
        // Registration replaces this screen: after RegistActivity starts, the login screen
        // finishes.
        registBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegistActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // 新浪授权
        findViewById(R.id.login_layout_sina).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 授权
                WeiboHelper.reqAccessToken(context, new WeiboHelper.RequestTokenListener() {

                    @Override
                    public void onFailed() {
                        // The failure callback may arrive off the main thread, so the toast is
                        // posted with runOnUiThread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Common.showToast(context, "绑定失败", Toast.LENGTH_SHORT);
                            }
                        });

                    }

                    @Override
                    public void onCompleted() {
                        // 检查豆果绑定
                        checkLogin(SinaWeibo.userId, CHANNEL_SINA);
                    }
                });
            }
        });
        // QQ授权
        findViewById(R.id.login_layout_qq).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses an existing QZone instance so that repeated clicks share one
                // authorization state.
                if (qzone == null) {
                    qzone = QZone.getInstance(context);
                }
                // A failed QQ authorization does nothing visible; on success the open id is
                // checked against the server binding.
                qzone.auth(new QZone.OAuthListener() {

                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onCompelete() {
                        // 检查豆果绑定
                        checkLogin(qzone.mOpenId, CHANNEL_QZONE);
                    }
                });
            }
        });
        // renren 授权
        findViewById(R.id.login_layout_renren).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The application context is used so the object can outlive this activity.
                if (renren == null) {
                    renren = new RenrenOAuthObject(getApplicationContext());
                }
                // A valid stored session skips the authorization page and checks the binding with
                // the current uid, turned into a string by concatenation. Without one, startAuth
                // opens the Renren page, and its result comes back through onActivityResult.
                if (renren.isSessionKeyValid(getApplicationContext())) {
                    // 已经授权
                    // 检查豆果绑定
                    checkLogin(renren.getCurrentUid() + "", CHANNEL_RENREN);
                } else {
                    // 未授权
                    // 打开人人授权页面
                    renren.startAuth(context, WebActivity.class);
                }
            }
        });
    }

    /** 异步更新用户信息 */
    private void getUserInfo() {
        // The saved userid string is parsed to an int for the first argument and also passed
        // unchanged as the second.
        Protocol p = WebAPI.getUserInfo(context,
                Integer.parseInt(UserInfo.getInstance(context).userid),
                UserInfo.getInstance(context).userid);
        p.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {

            public void onResult(Bean o) {
                UserInfoBean userInfoBean = (UserInfoBean) o;
                Users.User bean = userInfoBean.userBean;
                // Server values only overwrite local ones when present: a user_id of 0 or an empty
                // nick or photo leaves the saved value as it was.
                if (bean.user_id != 0) {
                    UserInfo.getInstance(getApplicationContext()).userid = bean.user_id + "";
                }
                if (!Tools.isEmptyString(bean.nick)) {
                    UserInfo.getInstance(getApplicationContext()).nick = bean.nick;
                }
                if (!Tools.isEmptyString(bean.user_photo)) {
                    UserInfo.getInstance(getApplicationContext()).userPhoto = bean.user_photo;
                }
                // The five counters are always overwritten, with no check for zero.
                UserInfo.getInstance(getApplicationContext()).setUserFriendsCount(context,
                        bean.following_count);
                UserInfo.getInstance(getApplicationContext()).setUserDiaryCount(context,
                        bean.diaries_count);
                UserInfo.getInstance(getApplicationContext()).setUserFollowerCount(context,
                        bean.followers_count);
                UserInfo.getInstance(getApplicationContext()).setUserFavorLocationsCount(context,
                        bean.favor_locations_count);
                UserInfo.getInstance(getApplicationContext()).setUserFavorDiariesCount(context,
                        bean.favor_diaries_count);
                // Persists the updated profile; the fields above only change the in-memory
                // instance.
                UserInfo.getInstance(getApplicationContext()).save(context);
            }

            public void onException(final Exception e) {
                // Only network I/O failures are reported to the user; other failures of this
                // refresh are silent.
                if (e instanceof IOException) {
                    Common.showToast(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void loginCyveren() {
        String email = emailEdit.getEditableText().toString().trim();
        // The password is trimmed here before it is sent.
        String password = passwordEdit.getEditableText().toString().trim();
        Common.showProgress(context, "登录", "正在登录，请稍候。");
        login(context, email, password);
    }

    private void showMessage(String msg) {
        Common.showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Public entry that creates a new LoginModel each call and turns its two callbacks into
     * handler messages 1 and 2.
     */
    public void login(Activity activity, String email, String password) {
        loginModel = new LoginModel(activity, email, password, new LoginModel.LoginListener() {

            @Override
            public void onSuccess(String userId) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailed(String msg) {
                // Message.obtain sets what to 2 and obj to the failure text, which the handler
                // shows as a toast.
                handler.sendMessage(Message.obtain(handler, 2, msg));
            }
        });
        // The progress dialog shown by loginCyveren stays up until the handler gets one of the two
        // messages.
        loginModel.login();
    }

    /** 相应授权或登陆界面的回调函数 */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 新浪授权
        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
        // 人人授权
        /**
         * requestCode在不需要二次授权时，为授权界面使用的requestCode；
         * 当需要二次授权时，RenrenOAuthObject内部处理的是二次授权，而这里处理的是提供接口调用授权
         */
        if (renren != null && renren.getRequestCode() == requestCode && resultCode == RESULT_OK) {
            /** 保存AccessToken */
            renren.onAuthorizeCallBack(requestCode, resultCode, data);
            /**
             * 是否需要进行二次人人授权
             * 
             * @brief 如果需要，则进行获取UID操作
             */
            Common.showProgress(context, false);
            // When a second authorization is needed the uid is not yet known. The worker thread
            // runs onSecondaryAuthorize and then getRenrenUserInfo, which logs in directly without
            // calling checkLogin.
            if (renren.needSecondaryAuthorize()) {
                // Both calls return their results synchronously, so they run on a new thread to
                // keep the main thread free.
                new Thread() {

                    @Override
                    public void run() {
                        /** 关键代码，利用后台线程来进行人人的二次授权，从而换取UID */
                        renren.onSecondaryAuthorize(getApplicationContext());
                        // 取信息
                        getRenrenUserInfo();
                    }
                }.start();
            } else {
                // 检查豆果绑定
                checkLogin(renren.getCurrentUid() + "", CHANNEL_RENREN);
            }
        }
    }

    /**
     * <p>
     * Description:授权后用auid进行登录
     * </p>
     * 
     * @param auserid 微博，QZone，Renren 的用户ID
     * @param auseraccount 微博，QZone，Renren 的用户帐号(可以为空)
     * @param achannel 第三方类型：1-微博，2-QZone，3-renren
     */
    private void thirdPartLogin(final String auserid, final String anickname,
            final String auseraccount, final String achannel, final String aGender) {
        // 登录(可分为两种，1.通过微博，QZone，renren账号登录，三方账户登陆接口
        // (cyveren.third.account.login.json),2.豆果账号登录接口
        // (cyveren.login.json)。由于这个不需要输入豆果账号和密码，所以这个登录属于快速登录。
        Logger.e("===thirdPartLogin=====uid : " + auserid);
        // May be reached from the Renren worker thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Common.showProgress(context, "提示", "授权成功，正在登录。", false);
            }
        });
        // Sends the third-party id, nickname, account (empty for QZone and Renren), channel code
        // ("1" Weibo, "2" QZone, "3" Renren) and gender as a string.
        Protocol p = WebAPI.getThirdPartLogin(getApplicationContext(), auserid, anickname,
                auseraccount, achannel, aGender);
        // No binding check happens here: the server response is treated directly as a login
        // result.
        p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

            @Override
            public void onException(Exception e) {
                // The exception message becomes the toast text through handler message 2.
                handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
            }

            @Override
            public void onResult(Bean o) {
                LoginModel loginModel = new LoginModel(getApplicationContext());
                final UserLoginBean bean = (UserLoginBean) o;
                // The login is saved before the avatar sync, which reads the stored userPhoto.
                loginModel.save(bean);
                // Starts in the background; handler message 1 is sent right after without waiting
                // for it.
                synThirdPartUserAvatar();
                handler.sendEmptyMessage(1);

            }
        });
    }

    /** 同步第三方头像 */
    private void synThirdPartUserAvatar() {
        // Runs only if a photo URL was stored, for example the Renren headurl saved before login.
        if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
            // The download is started on the main thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Fetches the stored photo URL into the local image cache. The callback below
                    // reads back the cached file path for that same URL.
                    final ImageCacheProtocol imgP = new ImageCacheProtocol(getApplicationContext(),
                            UserInfo.getInstance(getApplicationContext()).userPhoto);
                    imgP.startTrans(new ImageCacheProtocol.Reciever() {

                        @Override
                        public void onRecieve(String url, BitmapDrawable bitmap) {
                            // Uploads the cached image file together with the stored nick and
                            // gender, so the third-party avatar becomes the account's profile
                            // photo.
                            Protocol p = WebAPI.editUserInfo(getApplicationContext(), imgP
                                    .getCachePath(getApplicationContext(), UserInfo.getInstance(
                                            getApplicationContext()).userPhoto), UserInfo
                                    .getInstance(getApplicationContext()).nick, UserInfo
                                    .getInstance(getApplicationContext()).gender, -1, -1);
                            // Failures in both the download and the upload are ignored, and the
                            // local profile keeps the third-party URL.
                            p.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {

                                @Override
                                public void onResult(Bean o) {
                                    EditUserInfoBean b = (EditUserInfoBean) o;
                                    // On success the stored photo becomes the URL returned by the
                                    // server and is saved.
                                    UserInfo.getInstance(getApplicationContext()).userPhoto = b.user_photo;
                                    UserInfo.getInstance(getApplicationContext()).save(
                                            getApplicationContext());
                                }

                                @Override
                                public void onException(Exception e) {
                                }
                            });
                        }

                        @Override
                        public void onProgress(String url, int progress) {
                        }

                        @Override
                        public void onException(String url, Exception e) {
                        }
                    });
                }
            });
        }
    }

    /** 取微博用户信息 */
    private void getWeiboUserInfo() {
        Common.showProgress(context, false);
        WeiboHelper.getUserInfo(context, SinaWeibo.userId, new WeiboHelper.RequestUserInfoListener() {

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.showToast(context, getString(R.string.WeiboExceptionPoint), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onCompleted(String response) {
                try {
                    JSONObject userObject = new JSONObject(response);
                    final UserMessage userMessage = ReflectionFactory.create(
                            userObject, UserMessage.class);
                    // 昵称，性别
                    UserInfo.getInstance(getApplicationContext()).nick = SinaWeibo.userNick;
                    UserInfo.getInstance(getApplicationContext()).gender = SinaWeibo.gender;
                    // 头像
                    if (userMessage.avatar_large != null) {
                        UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
                    } else {
                        if (userMessage.profile_image_url != null) {
                            UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.profile_image_url
                                    .replace("/50/", "/180/");
                        }
                    }
                    // 保存到本地
                    UserInfo.getInstance(getApplicationContext())
                            .save(getApplicationContext());
                    thirdPartLogin(SinaWeibo.userId, SinaWeibo.userNick, SinaWeibo.userName,
                            CHANNEL_SINA, SinaWeibo.gender);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Common.dismissProgress();
                        }
                    });
                } catch (Exception e) {
                    Logger.w(e);
                    onFailed();
                }
            }
        });
    }

    /** 取QQ用户信息 */
    private void getQQUserInfo() {
        Common.showProgress(context, false);
        TencentOpenAPI.userInfo(qzone.mAccessToken, "YOUR_QQ_APP_ID", qzone.mOpenId, new com.tencent.tauth.http.Callback() {

            @Override
            public void onSuccess(Object obj) {
                com.tencent.tauth.bean.UserInfo userInfo = (com.tencent.tauth.bean.UserInfo) obj;
                // 头像
                UserInfo.getInstance(getApplicationContext()).userPhoto = userInfo.getIcon_100();
                UserInfo.getInstance(getApplicationContext()).nick = userInfo.getNickName();
                UserInfo.getInstance(getApplicationContext()).gender = "1";
                UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
                thirdPartLogin(qzone.mOpenId, userInfo.getNickName(), "", CHANNEL_QZONE, "1");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                    }
                });
            }

            @Override
            public void onFail(int ret, String msg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread started in onActivityResult. It blocks on the Renren request,
     * fills the local profile, logs in through thirdPartLogin and closes the progress dialog.
     */
    private void getRenrenUserInfo() {
        try {
            String response = renren.getUserInfo(getApplicationContext());
            // The response must be a JSON array whose first object holds "sex", "name" and
            // "headurl". A missing key or an empty array throws, and the catch below only closes
            // the dialog.
            JSONArray arr = new JSONArray(response);
            JSONObject obj = arr.getJSONObject(0);
            // The numeric sex is stored and sent as its decimal string; for example 1 becomes "1".
            int gender = obj.getInt("sex");
            String name = obj.getString("name");
            String headUrl = obj.getString("headurl");
            if (headUrl != null) {
                UserInfo.getInstance(getApplicationContext()).userPhoto = headUrl;
            }
            UserInfo.getInstance(getApplicationContext()).nick = name;
            UserInfo.getInstance(getApplicationContext()).gender = gender + "";
            UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
            // The profile is saved first so that synThirdPartUserAvatar, called after login, finds
            // the headurl as userPhoto.
            thirdPartLogin(renren.getCurrentUid() + "", name, "", CHANNEL_RENREN, gender + "");
            // The dialog is closed right after thirdPartLogin starts its request, before the login
            // result arrives.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Common.dismissProgress();
                }
            });
        } catch (Exception e) {
            // Any failure, including the blocking request or parsing, ends the flow with no login
            // and no message to the user.
            Logger.w(e);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Common.dismissProgress();
                }
            });
        }
    }

    /**
     * 检查绑定关系
     */
    private void checkLogin(final String auid, final String channel) {
        // An empty id or the string "0" means authorization gave no usable uid. The latter comes
        // from an unset Renren uid turned into a string.
        if (Tools.isEmptyString(auid) || auid.equals("0")) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "授权失败，请稍后重试", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        }
        // Called from third-party callbacks on any thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Common.showProgress(LoginActivity.this, "提示", "授权成功，正在登录。", false);
            }
        });
        // Asks the server whether this id and channel are already bound to an account.
        Protocol p = WebAPI.checkHasBinding(getApplicationContext(), auid, channel);
        p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

            // A result means the binding exists: the returned login is saved and handler message 1
            // completes sign-in.
            public void onResult(Bean o) {
                UserLoginBean bean = (UserLoginBean) o;
                LoginModel loginModel = new LoginModel(getApplicationContext());
                // Saving must come before message 1, because getUserInfo in the handler reads the
                // stored user id.
                loginModel.save(bean);
                handler.sendEmptyMessage(1);
            }

            // Any non-I/O exception is treated as "not bound" and opens the binding screen.
            public void onException(final Exception e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                        // A network failure only closes the dialog and shows a toast, leaving the
                        // user on this screen to retry.
                        if (e instanceof IOException) {
                            Common.showToast(LoginActivity.this,
                                    getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
                        } else {
                            // 跳转到绑定界面
                            Intent intent = new Intent(getApplicationContext(),
                                    BindCyverenEmailActivity.class);
                            // The binding screen gets the same id and channel under "login_auid"
                            // and "login_channel" so it can link them to an account.
                            intent.putExtra("login_auid", auid);
                            intent.putExtra("login_channel", channel);
                            startActivity(intent);
                            // Finishes this screen so that going back from the binding screen does
                            // not return to login.
                            finish();
                        }
                    }
                });
            }
        });
    }
}
