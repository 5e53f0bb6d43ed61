/*
 * Fills a broadcast message's fields by reflection from the "result"."broadcast" object of a
 * response, then logs the message at error level through toString.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class BroadcastBean extends Bean {

    private static final long serialVersionUID = -6725933155858124495L;

    public BroadcastBean() {
    }

    public String id;
    public int type;

    public String content;
    public String remark;
    public int obliged;
    public String confirm;
    public String cancel;
    public String text;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        ReflectionFactory.fillProperty(result.getJSONObject("result").getJSONObject("broadcast"), this);
        // The logged text holds only text, type, content and remark; id, obliged, confirm, cancel
        // and isConfirmed do not appear.
        Logger.e(toString());
    }


    /**
     * Not named in toString, so logging never shows it.
     */
    public boolean isConfirmed;

    @Override
    public String toString() {
        return "text : " + text + " \n type : " + type + " \n content : " + content + " \nremark : " + remark;
    }
}
