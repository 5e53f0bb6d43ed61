/*
 * Holds process-wide request configuration in static fields and builds one Protocol per server
 * endpoint. setConfig fills HOST, CLIENT_ID, CHANNEL and the device fields from manifest metadata
 * and the device, then builds the shared header Param; getHeader runs it lazily on first use. Each
 * factory starts from getPostParam (user_id and client) and appends its endpoint fields. It wraps
 * them in CyverenProtocol, or in CyverenUploadProtocol for the profile update, always with
 * quickAck true and cache level 0.
 */
package com.cyveren.ingredientspedia.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Common;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CyverenWebAPI {
	/**
	 * configuration
	 */
	public static String HOST = "";
	public static String CHANNEL = "";
	public static int CLIENT_ID = 0;
	public static String VER = "";
	public static String MODULE = "";
	public static String SDK = "";
	public static String imei = "";
	public static String mac = "";
	public static String versionName = "";
	/**
	 * Stays null until setConfig completes; getHeader uses that null to decide whether
	 * configuration is still needed.
	 */
	protected static Param headerParm = null;

	/**
	 * A missing package or a missing metadata bundle becomes a NullPointerException with a fixed
	 * message, while a missing key inside a present bundle leaves HOST or CHANNEL null and
	 * CLIENT_ID 0.
	 */
	public static void setConfig(Context context) throws NullPointerException {
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			CHANNEL = bundle.getString("UMENG_CHANNEL");
			HOST = bundle.getString("HOST");
			CLIENT_ID = bundle.getInt("CLIENT_ID");
		} catch (PackageManager.NameNotFoundException e) {
			throw new NullPointerException(
					"Manifast need key: HOST and CLIENT_ID");
		} catch (NullPointerException e) {
			throw new NullPointerException(
					"Manifast need key: HOST and CLIENT_ID");
		}
		try {
			// Failures are swallowed, leaving mac at its previous value, which is an empty string
			// on the first run.
			mac = Common.getMacAddress(context);
		} catch (Exception e) {
		}

		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// Dots are stripped, so versionName 2.1.0 gives VER 210.
			VER = versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e);
		}

		imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
		MODULE = Build.MODEL;
		// SDK reads like 19,4.4.2: the API level, a comma, then the release name.
		SDK = "" + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;

		int dpi = Device.getInstance(context).getDisplayMetrics().densityDpi;
		int width = Device.getInstance(context).getDisplayMetrics().widthPixels;
		int height = Device.getInstance(context).getDisplayMetrics().heightPixels;

		String displayMetrics = Device.getInstance(context).getDisplayMetrics().toString();
		// Height comes first, e.g. 1920*1080 on a portrait screen 1080 pixels wide.
		String resolution = ""
				+ Device.getInstance(context).getDisplayMetrics().heightPixels
				+ "*"
				+ Device.getInstance(context).getDisplayMetrics().widthPixels;
		float density = Device.getInstance(context).getDisplayMetrics().density;

		headerParm = new Param();
		// The dpi entry carries the density scale factor, e.g. 2.0, not densityDpi.
		headerParm.append("client", "" + CLIENT_ID)
				.append("version", VER).append("device", MODULE)
				.append("sdk", SDK).append("imei", imei)
				.append("channel", CHANNEL).append("mac", mac)
				.append("resolution", resolution).append("dpi", "" + density);

	}

	public static Param getHeader(Context context) {
		// The factories read HOST and CLIENT_ID in arguments that are evaluated before getHeader,
		// so setConfig must already have run, or the first request gets an empty host and client
		// 0.
		if (headerParm == null) {
			setConfig(context);
		}
		return headerParm;
	}

	protected static Param getPostParam(Context context) {
		// user_id is read from the UserInfo singleton each time a request is built, so each
		// request carries the id held at that moment.
		return new Param().append("user_id", UserInfo.getInstance(context).userid).append(
				"client", "" + CLIENT_ID);
	}
	
	/**
	 * get the exchange apk api
	 */
	public static Protocol getExchangeApkBean(Context context, int offset, int num) {
		// offset and num become path segments: offset 20 and num 10 give /pad/exchangeAPK/20/10.
		return new CyverenProtocol(context, HOST + "/pad/exchangeAPK/" + offset + "/" + num,
				getPostParam(context), getHeader(context), true, 0);
	}
	
	/*
	 * 版本更新
	 */
	public static Protocol checkUpdate(Context context, String version) {
		String pageURL = HOST + "/pad/chkUpgrade/"; 
		// client is appended a second time, with the same value as the entry from getPostParam.
		return new CyverenProtocol(context, pageURL, getPostParam(context).append(
				"version", version).append("client", CLIENT_ID+""), getHeader(context), true, 0);
	}

	/*
	 * 激活数据
	 */
	public static Protocol getActive(Context context, String version,
			String device, String sdk, String imei) {
		// This local mac and the imei argument shadow the static fields. On failure, mac and
		// channel stay empty strings instead of throwing as in setConfig.
		String mac = "";
		try {
			mac = Common.getMacAddress(context);
		} catch (Exception e) {
		}
		String channel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			channel = bundle.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}

		String pageURL = HOST + "/pad/active/";

		return new CyverenProtocol(context, pageURL, getPostParam(context).append(
				"client", CLIENT_ID + "").append("version", version)
				.append("device", device).append("sdk", sdk)
				.append("imei", imei).append("channel", channel)
				.append("mac", mac), getHeader(context), true, 0);

	}

	/*
	 * 用户登录
	 */
	public static Protocol getLogin(Context context, String email,
			String password, String userId, String version, String device,
			String sdk, String imei) {
		String pageURL = HOST + "/user/signin";
		// user_id is appended both by getPostParam from UserInfo and again here from the userId
		// argument.
		return new CyverenProtocol(
				context,
				pageURL,
				getPostParam(context).append("email", email).append("password",
						password).append("user_id", userId), getHeader(context),
						true, 0);

	}

	/*
	 * 新浪微博登陆
	 */
	public static Protocol getThirdPartLogin(Context context,
			String auserid, String sinaNick, String auseraccount,
			String channel, String gender) {
		String pageURL = HOST + "/user/sinaSignIn";
		// Sends the current id as userid next to getPostParam's user_id, together with the
		// third-party account's auid, account, nick and gender.
		return new CyverenProtocol(
				context,
				pageURL,
				getPostParam(context).append("auid", auserid).append(
						"userid", UserInfo.getInstance(context).userid).append("account",
						auseraccount).append("nick", sinaNick).append("gender",
								gender).append("client", CLIENT_ID + "").append("channel",
										channel), getHeader(context), true, 0);

	}

	/*
	 * 用户注册
	 */
	public static Protocol getUserRegist(Context context, String email,
			String password, String nick, int gender, String version, String device,
			String sdk, String imei) {
		String pageURL = HOST + "/user/signup";
		// gender goes out as its decimal string, e.g. 1 becomes "1".
		return new CyverenProtocol(context, pageURL, getPostParam(context).append(
				"email", email).append("password", password).append("nick",
						nick).append("gender", gender + ""), getHeader(context), true, 0);

	}

	/*
	 * 用户意见反馈
	 */
	public static Protocol getCommitFeedBack(Context context, String email,
			String content, String userId) {
		String pageURL = HOST + "/user/addFeedback";

		return new CyverenProtocol(context, pageURL, getPostParam(context).append(
				"email", email).append("comment", content).append(
						"client", CLIENT_ID + ""), getHeader(context), true, 0);
	}

	/*
	 * 个人信息编辑
	 */
	public static Protocol editUserInfo(Context context, String bitmapPath,
			String nick, String gender, int provinceId, int cityId) {
		List<FormFile> forms = new ArrayList<FormFile>();
		// The photo is optional: a null or empty path sends only the profile fields.
		if (bitmapPath != null && bitmapPath.length() > 0) {
			try {
				// The image is scaled to a 200x200 thumbnail and re-encoded as JPEG at quality 80
				// before it is attached.
				Bitmap b = com.cyveren.ingredientspedia.common.Common
						.extractThumbNail(bitmapPath, 200, 200, false);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				byte[] photo_data = bos.toByteArray();

				ImageItem imgItem = new ImageItem(bitmapPath, photo_data,
						"user_photo");
				forms.add(imgItem);
			} catch (Exception e) {
				Logger.w(e);
			} catch (Error err) {
				Logger.w(err);
			}
		}

		Param param = new Param();
		param.append("userid", UserInfo.getInstance(context).userid);

		if (!Tools.isEmptyString(nick)) {
			param.append("nick", nick);
		}
		param.append("gender", gender);
		// -1 marks an unset province or city and omits that field; an empty nick is omitted too,
		// while gender is always sent.
		if (provinceId != -1) {
			param.append("province_id", provinceId + "");
		}
		if (cityId != -1) {
			param.append("city_id", cityId + "");
		}

		// CyverenUploadProtocol turns these fields into multipart parts next to the photo part.
		return new CyverenUploadProtocol(context, HOST
				+ "/user/uploadUserPhoto", getPostParam(context).append(param),
				getHeader(context), forms, true, 0);
	}
	
	/*
	 * get system notification
	 */
	
	public static Protocol getSystemNotification(Context context) {
		// CyverenProtocol.onException skips URLs containing app/broadcast, so failures of this
		// request are not uploaded to ErrorLog.
		String pageURL = HOST + "/app/broadcast/";

		return new CyverenProtocol(context, pageURL, getPostParam(context).append("client", CLIENT_ID + ""), getHeader(context), true, 0);
	}
}
