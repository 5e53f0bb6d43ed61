/*
 * Copies Renren app credentials from the application's manifest meta-data into static fields that
 * other classes read, such as the OAuth object's constructor. setConfig must run before those
 * reads, since the fields stay empty strings until then; a missing package or a missing meta-data
 * bundle leaves them unchanged because both exceptions are swallowed.
 */
package com.cyveren.ingredientspedia.social.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;

public class RenrenHelper {
    public static String API_KEY = "";
    public static String API_ID = "";
    public static String API_SECRET = "";

    public static void setConfig(Context context) {

        try {
            Logger.e("context : " + context.getPackageName());
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bd = ai.metaData;

            API_KEY = bd.getString("renren_key");
            // Bundle.getInt returns 0 when the key is absent, so API_ID becomes "0" instead of
            // staying empty.
            API_ID = bd.getInt("renren_id") + "";
            API_SECRET = bd.getString("renren_secret");

            Logger.e("-------- API_KEY : " + API_KEY);
            Logger.e("-------- API_ID : " + API_ID);

        } catch (PackageManager.NameNotFoundException e) {

        } catch (NullPointerException e) {
        }

    }
}
