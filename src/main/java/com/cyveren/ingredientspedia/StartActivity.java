/*
 * Shows a full-screen splash screen, sets up the shared web, Weibo, Renren and logging helpers,
 * and then opens MainActivity after a delay of about two seconds. When the "active" preference is
 * empty, it also sends an activation request to the server in the background, carrying the app
 * version, device model, SDK and release, and device ID. The serial number the server returns is
 * stored under "active_sn", and the request is skipped while that key already holds a value.
 */
package com.cyveren.ingredientspedia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.cyveren.ingredientspedia.bean.ActiveBean;
import com.cyveren.ingredientspedia.social.renren.RenrenHelper;
import com.cyveren.ingredientspedia.social.sinaweibo.WeiboHelper;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

public class StartActivity extends BaseActivity {


    /**
     * Full-screen splash screen; opens the main screen after a short delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Helper configuration is done before requestActive, which calls WebAPI.
        WebAPI.setConfig(getApplicationContext());
        WeiboHelper.setConfig(getApplicationContext());
        RenrenHelper.setConfig(getApplicationContext());
        Logger.setConfig(getApplicationContext());
        setContentView(R.layout.a_start);

        if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(context, "active"))) {
            requestActive();
        }

        // Posts message 0 with a 2000 ms delay; handleMessage opens MainActivity and finishes the
        // splash so that Back does not return to it.
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            StartActivity.this.startActivity(intent);
            StartActivity.this.finish();
        }
    };

    @Override
    public void free() {
        // Leaving the splash before the delay ends opens nothing.
        handler.removeMessages(0);
    }
    private void requestActive() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String ver = info.versionName;
            // Removes the dots from the version, so "1.2.3" is sent as "123".
            ver = ver.replace(".", "");
            String imei = Device.getInstance(this).getTelephonyManager().getDeviceId();
                // No request is sent once a serial number has been stored, even if the "active"
                // preference is still empty.
                if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(this, "active_sn"))) {
                    WebAPI.getActive(context, ver, Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE, imei).startTrans(new Protocol.OnJsonProtocolResult(ActiveBean.class) {

                        @Override
                        public void onException(Exception e) {
                        }

                        @Override
                        public void onResult(Bean o) {

                            // Only a successful response stores the serial; onException ignores
                            // errors, so a later launch tries again.
                            SharePersistent.getInstance().savePerference(StartActivity.this.getBaseContext(), "active_sn", ((ActiveBean) o).sn);
                        }

                    });


            }

        } catch (Exception e1) {
            e1.printStackTrace();

        }
    }
}
