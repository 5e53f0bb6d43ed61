/*
 * Public string fields id, name, sex, headurl and tinyurl for one Renren user, on top of Bean.
 */
package com.cyveren.ingredientspedia.social.renren;

import com.cyveren.webapi.bean.Bean;

public class RenrenUserBean extends Bean {

    private static final long serialVersionUID = 6536165786218369279L;
    
    public String id;
    public String name;
    public String sex;
    public String headurl;
    public String tinyurl;

}
