/*
 * Reads the string under the top-level "result" key into sn; a missing key makes getString throw
 * and the parse fail.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class ActiveBean extends Bean {

    private static final long serialVersionUID = 3963213556934726346L;
    public String sn;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        sn = result.getString("result");
    }

}
