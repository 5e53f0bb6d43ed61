/*
 * Drives the Sina Weibo calls used for sharing and friend lookups. setConfig loads the consumer
 * key and secret from manifest metadata, and reqAccessToken opens the SDK's authorization dialog
 * and hands the token to SinaWeibo, which holds and persists it. Each public request method first
 * asks SinaWeibo.isTokenCorrect. With a valid session it builds WeiboParameters and sends the
 * request through AsyncWeiboRunner; otherwise it authorizes and issues the request from the
 * completion callback. Results come back asynchronously on the caller's listener.
 */
package com.cyveren.ingredientspedia.social.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;

import org.json.JSONObject;

public class WeiboHelper {
	public static final String WEIBO_CAR_ACTIVITY_KEY = "weibo_car_activity";
	public static final String WEIBO_OAUTH_CALLBACK_KEY = "weibo_callback";
	/**
	 * Empty until setConfig copies in the manifest value; reqAccessToken re-registers both values
	 * with the SDK on every call, so setConfig must run first.
	 */
	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";
	/**
	 * Obtained through the same Weibo.getInstance() call SinaWeibo uses; its access token is the
	 * one getWeiboParameters reads.
	 */
	private static Weibo weibo = Weibo.getInstance();

	/**
	 * Reads sina_weibo_key and sina_weibo_secret from the application's meta-data and installs an
	 * OAuth2 authorization header for later requests. If the package lookup fails or there is no
	 * meta-data bundle, the exception is swallowed before any field changes, so earlier values
	 * stay. The + "" makes CONSUMER_KEY non-null even when its entry is absent.
	 */
	public static void setConfig(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			CONSUMER_KEY = bundle.getString("sina_weibo_key") + "";
			CONSUMER_SECRET = bundle.getString("sina_weibo_secret");
			weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
			Utility.setAuthorization(new Oauth2AccessTokenHeader());
		} catch (PackageManager.NameNotFoundException e) {
			
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Completion signal for reqAccessToken: onCompleted runs after the token is stored, and
	 * onFailed runs on an SDK exception or dialog error. A cancelled dialog calls neither.
	 */
	public static interface RequestTokenListener {
		public void onCompleted();

		public void onFailed();
	}
	
	/**
	 * onCompleted receives the raw JSON text of the profile response, even when parsing it failed.
	 */
	public static interface RequestUserInfoListener {
		public void onCompleted(String response);

		public void onFailed();
	}


	/**
	 * Base parameters for authenticated calls: the app key as source, plus the current token.
	 * Callers check isTokenCorrect or run after authorization so that a token is in memory first.
	 */
	public static WeiboParameters getWeiboParameters() {
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("source", weibo.getAppKey());

		weiboParameters.add("access_token", weibo.getAccessToken().getToken());
		return weiboParameters;
	}

	/**
	 * Opens the SDK authorization dialog for the activity. On success the returned values carry
	 * access_token, expires_in, uid and userName, and the token is built with the consumer secret.
	 */
	public static void reqAccessToken(final Activity context, final RequestTokenListener callBack) {
		weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
		weibo.setRedirectUrl("http://www.recipe-site.example");
		weibo.authorize(context, new WeiboDialogListener() {

			@Override
			public void onWeiboException(WeiboException e) {
				callBack.onFailed();
			}

			@Override
			public void onError(DialogError error) {
				callBack.onFailed();
			}

			@Override
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				AccessToken accessToken = new AccessToken(token, CONSUMER_SECRET);
				accessToken.setExpiresTime(expires_in);
				// This must run before followCyveren and getUserAccount, because both build their
				// parameters from the in-memory token.
				SinaWeibo.setToken(accessToken);
				// The uid recorded here is what getFriends and the post-authorization branch of
				// getUserInfo send as uid.
				SinaWeibo.userId = values.getString("uid");
				SinaWeibo.userNick = values.getString("userName");

				// Persists the token, secret, uid and expiry so SinaWeibo.initToken can restore
				// the session after a restart.
				SinaWeibo.saveToken(context);
				// Both requests are asynchronous, so callBack.onCompleted runs without waiting for
				// their responses.
				followCyveren(context);
				getUserAccount(context);
				callBack.onCompleted();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Posts a friendships/create request for a fixed account. All three listener methods are
	 * empty, so success and failure alike go unreported.
	 */
	public static void followCyveren(Context context) {
		String url = "https://api.weibo.com/2/friendships/create.json";
		final WeiboParameters weiboParameters = getWeiboParameters();
		weiboParameters.add("uid", "1647910344");
		weiboParameters.add("screen_name", "美味厨房网");
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, weiboParameters, "POST", new RequestListener() {
			

			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onComplete(String response) {
			}
		});
	}

	/**
	 * Sends the status with the file path under pic. The request runs asynchronously, so the
	 * returned string is always empty and the response reaches only listener.
	 */
	private static String upload(Context context, Weibo weibo, String source, String file, String status,
			RequestListener listener) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("pic", file);
		bundle.add("status", status);
		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);
		return rlt;
	}

	/**
	 * Text-only counterpart of upload, posting to statuses/update with the same empty return and a
	 * listener-only result.
	 */
	private static String update(Context context, Weibo weibo, String source, String status, RequestListener listener)
			throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);
		String rlt = "";
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);
		return rlt;
	}

	/**
	 * Like updateStatus, but with no toast and no authorization: without a valid session nothing
	 * is sent and listener is never called. A non-empty picPath selects upload_url_text; otherwise
	 * a plain update is sent.
	 */
	public static void silenceUpdateStatus(final Activity context, final String msg, final String picPath,
			final RequestListener listener) {

		if (SinaWeibo.isTokenCorrect(context)) {
			if (picPath != null && picPath.length() > 0) {
				try {
					upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			} else {
				try {
					update(context, weibo, Weibo.getAppKey(), msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			}
		}
	}

	/**
	 * Posts the status text with picPath under the url parameter, returning an empty string and
	 * reporting through listener.
	 */
	private static String upload_url_text(Context context, Weibo weibo, String source, String file, String status,
			RequestListener listener) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);
		bundle.add("url", file);
		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload_url_text.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);
		return rlt;
	}

	/**
	 * Shares msg, adding picPath when it is non-empty. Without a valid session it authorizes and
	 * then re-enters itself, and the token set by reqAccessToken sends the second pass down the
	 * request branch. A failed authorization reaches listener.onError.
	 */
	public static void updateStatus(final Activity context, final String msg, final String picPath,
			final RequestListener listener) {

		if (SinaWeibo.isTokenCorrect(context)) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "正在分享到新浪微博", Toast.LENGTH_SHORT).show();
				
				}
			});
			if (picPath != null && picPath.length() > 0) {
				try {
					upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			} else {
				try {
					update(context, weibo, Weibo.getAppKey(), msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
				}
			}
		} else {
			reqAccessToken(context, new RequestTokenListener() {

				@Override
				public void onCompleted() {
					updateStatus(context, msg, picPath, listener);
				}

				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}
	}

	/**
	 * Posts msg as a plain status, authorizing first if needed. The toast is shown before the
	 * session check, so after an authorization the re-entered call shows it a second time.
	 */
	public static void invite(final Activity context, final String msg, final RequestListener listener) {

		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, "正在发送邀请", Toast.LENGTH_SHORT).show();
			}
		});

		if (SinaWeibo.isTokenCorrect(context)) {
			try {
				update(context, weibo, Weibo.getAppKey(), msg, listener);
			} catch (WeiboException e) {
				Logger.w(e);
			}
		} else {
			reqAccessToken(context, new RequestTokenListener() {

				@Override
				public void onCompleted() {
					invite(context, msg, listener);
				}

				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}
	}

	
	/**
	 * Fetches a profile from users/show and copies name, gender and location into SinaWeibo's
	 * static fields before passing the raw response to listener.
	 */
	public static void getUserInfo(final Activity context, String userid, final RequestUserInfoListener listener) {
		final RequestListener requestListener = new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				listener.onFailed();
			}

			@Override
			public void onError(WeiboException e) {
				listener.onFailed();
			}

			@Override
			public void onComplete(String response) {
				try {
					UserMessage userMessage = ReflectionFactory.create(new JSONObject(response),
							UserMessage.class);

					SinaWeibo.userNick = userMessage.name;
					// Maps "f" to "0" and any other value, such as "m", to "1". A null gender
					// throws here, and the catch then leaves userNick set but location unchanged.
					SinaWeibo.gender = userMessage.gender.equals("f") ? "0" : "1";
					SinaWeibo.location = userMessage.location;

					// saveToken re-persists only the token fields and uid; the profile values
					// copied above stay in memory.
					SinaWeibo.saveToken(context);
				} catch (Exception e) {

				}

				listener.onCompleted(response);
			}
		};

		if (SinaWeibo.isTokenCorrect(context)) {
			final WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", userid);
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

			weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET",
					requestListener);
		} else {
			// After authorization the request uses the signed-in user's uid, not the userid
			// argument. A failed authorization calls onFailed.
			reqAccessToken(context, new RequestTokenListener() {

				@Override
				public void onCompleted() {
					final WeiboParameters weiboParameters = getWeiboParameters();
					weiboParameters.add("uid", SinaWeibo.userId);
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

					weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET",
							requestListener);
				}

				@Override
				public void onFailed() {
					listener.onFailed();
				}
			});
		}
	}
	/**
	 * Requests friendships/friends/ids for userid, authorizing first when the session is not
	 * valid. Results and errors go straight to listener.
	 */
	public static void getFriendsIds(final Activity context, final String userid, final RequestListener listener) {

		if (SinaWeibo.isTokenCorrect(context)) {
			final WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", userid);
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

			weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json", weiboParameters,
					"GET", listener);
		} else {
			// After authorization the request asks for userid; a failure reaches onError.
			reqAccessToken(context, new RequestTokenListener() {

				@Override
				public void onCompleted() {
					final WeiboParameters weiboParameters = getWeiboParameters();
					weiboParameters.add("uid", userid);
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

					weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json",
							weiboParameters, "GET", listener);
				}

				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}
	}
	
	/**
	 * Like getFriendsIds, but always for the signed-in user's uid from SinaWeibo.userId, with
	 * count set to 200.
	 */
	public static void getFriends(final Activity context, final RequestListener listener) {

		if (SinaWeibo.isTokenCorrect(context)) {
			Logger.e("----isTokenCorrect-----SinaWeibo.userId : "+SinaWeibo.userId);
			final WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", SinaWeibo.userId);
			weiboParameters.add("count", "200");
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

			weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json", weiboParameters,
					"GET", listener);
		} else {
			reqAccessToken(context, new RequestTokenListener() {

				@Override
				public void onCompleted() {
					Logger.e("----reqAccessToken-----SinaWeibo.userId : "+SinaWeibo.userId);
					final WeiboParameters weiboParameters = getWeiboParameters();
					weiboParameters.add("uid", SinaWeibo.userId);
					weiboParameters.add("count", "200");
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

					weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json",
							weiboParameters, "GET", listener);
				}

				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}
	}
	/**
	 * Requests the signed-in account's email profile. The response is only logged and failures are
	 * only printed, so nothing reaches the caller. reqAccessToken calls it right after storing the
	 * token that getWeiboParameters needs.
	 */
	public static void getUserAccount(final Activity context) {

		final WeiboParameters weiboParameters = getWeiboParameters();
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);

		weiboRunner.request(context, "https://api.weibo.com/2/account/profile/email.json", weiboParameters, "GET",
				new RequestListener() {
					
					@Override
					public void onIOException(IOException e) {
						e.printStackTrace();
					}
					
					@Override
					public void onError(WeiboException e) {
						e.printStackTrace();
					}
					
					@Override
					public void onComplete(String response) {
						Logger.e("response : "+response);
					}
				});
	}
}
