// Stand-in for the Sina Weibo SDK's Oauth2AccessTokenHeader: a marker passed to
// Utility.setAuthorization; no Weibo server is reached, so it signs nothing.
package com.weibo.net;

public class Oauth2AccessTokenHeader {
}
