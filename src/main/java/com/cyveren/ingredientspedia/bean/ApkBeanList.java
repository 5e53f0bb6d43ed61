/*
 * Turns a response whose "result" object holds two arrays, "apks" and "promo_apks", into two lists
 * of ApkBean. Each bean is built by ReflectionFactory from the "apk" object nested in an array
 * element. Regular entries are read first, then promoted ones. If either array or any element's
 * "apk" object is missing, org.json throws and onParseJson stops, and the entries already added
 * stay in the lists.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkBeanList extends Bean {

    private static final long serialVersionUID = -9128199829381161273L;
    public ArrayList<ApkBean> promoBeans = new ArrayList<ApkBean>();
    public ArrayList<ApkBean> beans = new ArrayList<ApkBean>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {

        JSONArray array = result.getJSONObject("result").getJSONArray("apks");
        int i, count = array.length();
        ApkBean apkBean;
        for (i = 0; i < count; i++) {
            // Elements are wrappers: the bean comes from the element's nested "apk" object, not
            // from the element itself.
            apkBean = ReflectionFactory.create(array.getJSONObject(i).getJSONObject("apk"), ApkBean.class);
            beans.add(apkBean);
        }

        // Read only after the "apks" loop finishes, so a failure there leaves promoBeans empty.
        JSONArray promoAarray = result.getJSONObject("result").getJSONArray("promo_apks");
        int j, pCount = promoAarray.length();
        ApkBean promoApkBean;
        for (j = 0; j < pCount; j++) {
            promoApkBean = ReflectionFactory.create(promoAarray.getJSONObject(j).getJSONObject("apk"), ApkBean.class);
            promoBeans.add(promoApkBean);
        }
    }


    public static class ApkBean extends Bean {

        private static final long serialVersionUID = 738723674599901613L;
        public String name;
        public String vendor;
        public int client;
        public String version;
        public String icon;
        public String download_url;
        public String app_open_url;
        public String title;
        public String content;

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            try {
                // Used when the bean is parsed on its own: fields come from a nested "result"
                // object, and any exception is swallowed, leaving the fields unset.
                ReflectionFactory.fillProperty(result.getJSONObject("result"), this);
            } catch (Exception e) {
            }
        }
    }
}
