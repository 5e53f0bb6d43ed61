/*
 * Registration screen. The confirm button checks email, password and nickname in that order and
 * stops with a toast at the first empty one. It then shows a progress dialog and sends the
 * registration together with the app version, device model, SDK level, release and device ID.
 * Results travel through handler message codes: 1 stores the credentials in UserInfo and logs in
 * with them through LoginModel; 2 and 4 show an error text; 3 reports login success and closes the
 * screen. The progress dialog stays up through the automatic login and is dismissed on codes 2, 3
 * or 4, or on a network error.
 */
package com.cyveren.ingredientspedia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.UserRegistBean;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.user.LoginModel;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.IOException;

public class RegistActivity extends BaseActivity {
    private EditText emailEdit;

    private EditText userNickEdit;

    private EditText passwordEdit;

    private Button registButton;

    /**
     * Sent with the registration request; this class never changes it from 1.
     */
    public int gender = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_regist);
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        centerView.setText(R.string.regist_title);
        titleBar.addCenterView(centerView);

        emailEdit = (EditText) findViewById(R.id.regist_edittext_email);
        userNickEdit = (EditText) findViewById(R.id.regist_edittext_nickname);
        passwordEdit = (EditText) findViewById(R.id.regist_edittext_password);

        // Switches to the login screen and closes this one.
        Button loginButton = (Button) findViewById(R.id.confirm_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        registButton = (Button) findViewById(R.id.confirm);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email is trimmed before the empty check and before sending; password and
                // nickname are checked and sent exactly as typed.
                String email = emailEdit.getEditableText().toString().trim();

                if (Tools.isEmptyString(email)) {
                    showMessage("请输入邮箱");
                    return;
                }

                String password = passwordEdit.getEditableText().toString();

                if (Tools.isEmptyString(password)) {
                    showMessage("请输入密码");
                    return;
                }
                
                String nick = userNickEdit.getEditableText().toString();
                if (Tools.isEmptyString(nick)) {
                    showMessage("请输入昵称");
                    return;
                }

                Common.showProgress(RegistActivity.this, "注册", "正在注册您的帐号，请稍候。");
                // Version name with its dots removed, for example "1.2.3" becomes "123"; it stays
                // empty if the package lookup fails.
                String ver = "";
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    ver = info.versionName.replace(".", "");
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.w(e);
                }

                // The OS field joins the SDK level and the release name with a comma.
                Protocol p = WebAPI.getUserRegist(RegistActivity.this, email, password, nick, gender, ver, Build.MODEL, ""
                        + Build.VERSION.SDK + "," + Build.VERSION.RELEASE, Device.getInstance(RegistActivity.this)
                        .getTelephonyManager().getDeviceId());
                p.startTrans(new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
                    @Override
                    public void onResult(Bean o) {
                        // Success goes through the handler, so the follow-up login and toasts run
                        // in handleMessage.
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onException(final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Network errors dismiss the progress dialog here. API errors pass
                                // on their own message, and anything else passes a generic failure
                                // text, both through code 2.
                                if (e instanceof IOException) {
                                    Common.dismissProgress();
                                    Toast.makeText(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT)
                                            .show();
                                } else if (e instanceof WebAPIException) {
                                    handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
                                } else {
                                    handler.sendMessage(Message.obtain(handler, 2, "注册失败"));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void showMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created without a looper argument, so it runs on the thread that builds the activity, which
     * is the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 改动写入内存
                // UserInfo没初始化，先写进去保存
                UserInfo.getInstance(RegistActivity.this).email = emailEdit.getEditableText().toString().trim();
                UserInfo.getInstance(RegistActivity.this).password = passwordEdit.getEditableText().toString();

                // Logs in with the same trimmed email and untrimmed password just registered; its
                // success and failure callbacks become codes 3 and 4.
                LoginModel loginModel = new LoginModel(RegistActivity.this, emailEdit.getEditableText().toString()
                        .trim(), passwordEdit.getEditableText().toString(), new LoginModel.LoginListener() {

                    @Override
                    public void onSuccess(String str) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onFailed(String str) {
                        handler.sendMessage(Message.obtain(handler, 4, str));
                    }
                });
                showMessage("注册成功");
                // The progress dialog is left showing here; code 3 or 4 dismisses it when login
                // ends.
                loginModel.login();

            } else if (msg.what == 2) {
                Common.dismissProgress();
                showMessage((String) msg.obj);
            } else if (msg.what == 3) {
                Common.dismissProgress();
                showMessage("登录成功");
                finish();
            } else if (msg.what == 4) {
                Common.dismissProgress();
                showMessage((String) msg.obj);
            }
        }
    };

    @Override
    public void free() {

    }

    /**
     * Back closes this screen and then opens the login screen, the same as the login button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
