/*
 * Each method turns one server endpoint into a Protocol by joining HOST with a path, sometimes
 * with an id or offset/num paging segments, then combining the base form parameters from
 * getPostParam with the headers from getHeader. Fields that do not fit in the path are appended to
 * the Param as text, with ints and doubles turned into strings by concatenating an empty string.
 * Two methods first read local image data and pass it to the upload protocol as form files. Every
 * other builder uses the plain protocol class with no files.
 */
package com.cyveren.ingredientspedia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.user.UserInfo;
import com.cyveren.ingredientspedia.webapi.CyverenProtocol;
import com.cyveren.ingredientspedia.webapi.CyverenUploadProtocol;
import com.cyveren.ingredientspedia.webapi.CyverenWebAPI;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds request objects for each server endpoint; every method returns a Protocol without sending
 * it, so the caller decides when to run it. HOST, getPostParam and getHeader come from
 * CyverenWebAPI.
 */
public class WebAPI extends CyverenWebAPI {

	public static Protocol getUserInfo(Context context, int visitId, String userid) {


		return new CyverenProtocol(context, HOST + "/user/info/" + visitId, getPostParam(context), getHeader(context), true, 2);
	}

	/**
	 * Paging is encoded in the path as category, offset, then num, so category 5 with offset 20
	 * and num 10 gives /ingredients/category/5/20/10; focusUpdate is forwarded unchanged as the
	 * protocol's boolean flag.
	 */
	public static Protocol getCategoryIngredients(Context context, int categoryId, int offset, int num, boolean focusUpdate) {
		String url = HOST + "/ingredients/category/" + categoryId + "/" + offset + "/" + num;

		return new CyverenProtocol(context, url, getPostParam(context), getHeader(context), focusUpdate, 2);
	}




	public static Protocol getSearch(Context context, String searchWord, int offset, int num) {
		// Uri.encode percent-encodes the word so spaces or slashes cannot split the path; "egg
		// roll" becomes egg%20roll before the offset and num segments.
		String url = HOST + "/ingredients/search/" + Uri.encode(searchWord) + "/" + offset + "/" + num;
		return new CyverenProtocol(context, url, getPostParam(context), getHeader(context), true, 0);
	}


	public static Protocol getCategories(Context context) {

		return new CyverenProtocol(context, HOST + "/ingredients/categories", getPostParam(context), getHeader(context), true, 2);
	}

	public static Protocol getRecipeComment(Context context, int id, int offset, int num) {


		return new CyverenProtocol(context, HOST + "/recipe/flatcomments/" + id + "/" + offset + "/" + num, getPostParam(context), getHeader(context), true, 2);
	}

	/**
	 * Every numeric id is turned into text and added as a form value next to the content, the user
	 * id and CLIENT_ID from the base class, so all comment fields go in the body and none go in
	 * the path.
	 */
	public static Protocol getAddComment(Context context, int replyId, int post_id, int recipe_id, int type, String content, String userId, int to_user_id) {
		String url = HOST + "/user/addrecipecomment";
		Param p = getPostParam(context);
		p.append("reply_id", replyId + "");
		p.append("content", content);
		p.append("user_id", userId);
		p.append("post_id", post_id + "");
		p.append("recipe_id", recipe_id + "");
		p.append("to_user_id", to_user_id + "");
		p.append("type", type + "");
		p.append("client", CLIENT_ID + "");


		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getDeleteComment(Context context, String userId, int commentId) {

		// The path carries no id; the comment and user ids travel only in the form body.
		String url = HOST + "/user/delrecipecomment/";
		Param param = getPostParam(context);
		param.append("user_id", userId + "");
		param.append("comment_id", commentId + "");

		return new CyverenProtocol(context, url, param, getHeader(context), true, 0);
	}

	public static Protocol getNewcount(Context context, int top_diary_id) {


		// The diary id is the last path segment, so 42 gives /diaries/unreadcount/42.
		return new CyverenProtocol(context, HOST + "/diaries/unreadcount/" + top_diary_id, getPostParam(context), getHeader(context), true, 2);
	}

	public static Protocol getAppLog(Context context, String log) {
		String url = HOST + "/app/log";

		Param p = getPostParam(context);
		p.append("info", log);
		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getSearchRecipes(Context context, boolean forceRequest, String keyword, String tag, int offset, int num) {
		// Only offset and num sit in the path, while keyword and tag are both form values;
		// forceRequest is passed through as the boolean flag.
		String url = HOST + "/recipe/search/" + offset + "/" + num;
		return new CyverenProtocol(context, url, getPostParam(context).append("keyword", keyword).append("tag", tag), getHeader(context), forceRequest, 2);
	}


	//同步用户菜谱
	public static Protocol synUserRecipes(Context context,String collection, String delete) {
		// collection and delete arrive already formatted and are sent as given, with none of the
		// JSON building done in synUserCollects.
		String url = HOST + "/user/syncrecipes";

		Param p = getPostParam(context);
		p.append("collection", collection);
		p.append("delete", delete);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol synUserCollects(Context context,ArrayList<String> collects,ArrayList<String> deleteIds) {
		String url = HOST + "/user/syncfavos";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < collects.size(); i++) {
			sb.append(collects.get(i));
			if (i < collects.size() - 1) {
				sb.append(",");
			}
		}

		// Both lists go into one JSON object, so collects ["3","7"] and deleteIds ["9"] give
		// {"collection":["3","7"],"delete":["9"]}; an empty list still yields an empty array
		// rather than a missing key.
		JSONObject jsonObj = new JSONObject();
		JSONArray collectArray = new JSONArray();
		for (int i = 0; i < collects.size(); i++) {
			collectArray.put(collects.get(i));
		}
		// If put throws, the exception is only logged and that key is left out, so the request is
		// still built.
		try {
			jsonObj.put("collection", collectArray);
		} catch (JSONException e) {
			Logger.w(e);
		}
		JSONArray deletesArray = new JSONArray();
		for (int i = 0; i < deleteIds.size(); i++) {
			deletesArray.put(deleteIds.get(i));
		}
		try {
			jsonObj.put("delete", deletesArray);
		} catch (JSONException e) {
			Logger.w(e);
		}
		String json = jsonObj.toString();

		Param p = getPostParam(context);
		// The user id comes from UserInfo when the request is built, not from a parameter, and the
		// JSON text is sent under the key id.
		p.append("userid", UserInfo.getInstance(context).userid);
		p.append("id", json);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getCancelFavorite(Context context, String userId, int recipeId) {

		// The cancel call sends the same userid and recipe_id fields as getSaveUserFavorite; only
		// the path differs.
		String url = HOST + "/user/cancelCollect";
		Param p = getPostParam(context);
		p.append("userid", userId + "");
		p.append("recipe_id", recipeId + "");

		// A null header is handed to CyverenProtocol; getSaveUserFavorite does the same.
		return new CyverenProtocol(context, url, p, null, true, 0);
	}

	public static Protocol getSaveUserFavorite(Context context, String userId, int recipeId) {

		String url = HOST + "/user/addCollect";
		Param p = getPostParam(context);
		p.append("userid", userId + "");
		p.append("recipe_id", recipeId + "");
		return new CyverenProtocol(context, url, p, null, true, 0);
	}

	public static Protocol getRecipeDetail(Context context, int id, String authorId) {
		// The recipe id goes in the path, while author_id goes in the form body.
		return new CyverenProtocol(context, HOST + "/recipe/detail/" + id, getPostParam(context).append("author_id", authorId), getHeader(context), true, 2);
	}

	public static Protocol getUserFavorites(Context context, String visitId, int offset, int num, String tag) {


		// visitId is a String here and is joined into the path before offset and num; tag is sent
		// as a form value.
		return new CyverenProtocol(context, HOST + "/user/favorites/" + visitId + "/" + offset + "/" + num, getPostParam(context).append("tag", tag), getHeader(context), true, 2);
	}

	public static Protocol getTagSearchRecipes(Context context, boolean forceRequest, String keyword, int order, int offset, int num) {
		// The keyword is sent under the key tag, and order is turned into text; only the paging
		// values are in the path.
		String url = HOST + "/recipe/tagsearch/" + offset + "/" + num;
		return new CyverenProtocol(context, url, getPostParam(context).append("tag", keyword).append("order", order + ""), getHeader(context), forceRequest, 2);
	}

	//location
	public static Protocol locationsCityByDish(Context context, String query, String cityId, int offset, int num) {
		String url = HOST + "/locations/city/" + offset + "/" + num;

		Param p = getPostParam(context);
		// location_type is fixed at 1 on every call and sent with the free-text query and the city
		// id.
		p.append("location_type", "1");
		p.append("query", query);
		p.append("city_id", cityId + "");

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol bindOldAccount(Context context, String auserid, String channel, String email, String password, String user_photo, String location, String gender) {
		// The external account id is sent under the short key auid, paired with channel, along
		// with email, password and the profile fields; bindNewAccount sends the same set plus
		// nick.
		String url = HOST + "/user/bindoldaccount";
		Param p = getPostParam(context);
		p.append("auid", auserid);
		p.append("email", email);
		p.append("password", password);
		p.append("location", location);
		p.append("user_photo", user_photo);
		p.append("gender", gender);
		p.append("channel", channel);
		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol bindNewAccount(Context context, String auserid, String channel, String email, String password, String nick, String user_photo, String location, String gender) {
		String url = HOST + "/user/bindnewaccount";
		Param p = getPostParam(context);
		p.append("auid", auserid);
		p.append("email", email);
		p.append("password", password);
		p.append("nick", nick);
		p.append("location", location);
		p.append("user_photo", user_photo);
		p.append("gender", gender);
		p.append("channel", channel);
		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol checkHasBinding(Context context, String auserid, String channel) {
		// Only auid and channel are sent, without the credentials that the two bind methods add.
		String url = HOST + "/user/checkauid";

		Param p = getPostParam(context);
		p.append("auid", auserid);
		p.append("channel", channel);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	/* 绑定邮箱 */
	public static Protocol bindEmail(Context context, String email, String password) {
		String url = HOST + "/user/bindemail";
		Param p = getPostParam(context);
		p.append("email", email);
		p.append("password", password);


		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	/* 检查是否已经有邮箱 */
	public static Protocol checkEmail(Context context) {
		String url = HOST + "/user/checkemail";
		// No fields are added, so the body holds only what getPostParam supplies.
		Param p = getPostParam(context);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getWaitState(Context context, double latitude, double longitude) {
		String url = HOST + "/user/lookingaround";

		Param p = getPostParam(context);
		// Coordinates become text through Double's default formatting, so 31.2 is sent as "31.2".
		p.append("latitude", latitude + "");
		p.append("longitude", longitude + "");

		return new CyverenProtocol(context, url, p, getHeader(context), true, 2);
	}

	/* 绑定 第三方账号 */
	public static Protocol getBindSocial(Context context, String auid, String channel, String nick) {
		String url = HOST + "/user/bindsocial";
		Param p = getPostParam(context);
		p.append("auid", auid);
		p.append("channel", channel);
		p.append("nick", nick);


		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getUnbindSocial(Context context, String auid, String channel) {
		// The same auid and channel as getBindSocial are sent, but no nick.
		String url = HOST + "/user/unbindsocial";
		Param p = getPostParam(context);
		p.append("auid", auid);
		p.append("channel", channel);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getVerifiedUser(Context context) {
		String url = HOST + "/user/verified";
		return new CyverenProtocol(context, url, getPostParam(context), getHeader(context), true, 2);
	}

	public static Protocol getEditAccount(Context context, String email, String password) {
		String url = HOST + "/user/editaccount";
		return new CyverenProtocol(context, url, getPostParam(context).append("email", email).append("password", password + ""), getHeader(context), true, 2);
	}

	public static Protocol submitShareWeiboUser(Context context, String user_id, String user_nick, String weibo_nick, String diary_id) {
		String url = HOST + "/user/shareweibo";

		// channel starts empty, so if the package lookup fails or the manifest meta-data is absent
		// (metaData null, caught as NullPointerException), the request is still built with an
		// empty channel value.
		String channel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
			Logger.e("channel : " + channel);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}

		return new CyverenProtocol(context, url, getPostParam(context).append("user_id", user_id).append("user_nick", user_nick).append("weibo_nick", weibo_nick).append("diary_id", diary_id).append("channel", channel), getHeader(context), true, 2);
	}

	public static Protocol editUserInfo(Context context, String bitmapPath, String nick, int gender) {

		List<FormFile> formFiles = new ArrayList<FormFile>();

		// A null or empty path skips the file read and leaves formFiles empty, but the request is
		// still built.
		if (bitmapPath != null && bitmapPath.length() > 0) {
			DataInputStream in = null;

			File file;
			try {
				file = new File(bitmapPath);
				in = new DataInputStream(new FileInputStream(file));
				// available() is used as the file size, and readFully fills the whole buffer.
				byte bufferOne[] = new byte[in.available()];
				in.readFully(bufferOne);

				// The raw file bytes are sent unchanged under the form name user_photo, labelled
				// with the file's name only.
				ImageItem imgItem = new ImageItem(file.getName(), bufferOne, "user_photo");
				formFiles.add(imgItem);
			} catch (Exception e) {
				Logger.w(e);
			} catch (Error e) {
				e.printStackTrace();
			} finally {
				// The stream is closed in finally whether or not reading succeeded, and a close
				// failure is only logged.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Logger.w(e);
					}
				}
			}

		}

		Param p = getPostParam(context);
		p.append("userid", UserInfo.getInstance(context).userid);
		// nick is sent only when non-empty and gender only when non-zero, so a gender of 0 never
		// reaches the server.
		if (!Tools.isEmptyString(nick)) {
			p.append("nick", nick);
		}
		if (gender != 0)
			p.append("gender", gender + "");


		// The upload protocol takes the form-file list as an extra argument, and an empty list is
		// passed as is when no image was read.
		return new CyverenUploadProtocol(context, HOST + "/user/uploadUserPhoto", getPostParam(context).append(p), getHeader(context), formFiles, true, 0);

	}

	public static Protocol editUserCover(Context context, String bitmapPath) {
		Logger.e("bitmapPath : " + bitmapPath);

		List<FormFile> formFiles = new ArrayList<FormFile>();

		if (bitmapPath != null && bitmapPath.length() > 0) {

			try {

				ByteArrayOutputStream baos;

				// The image goes through Common.extractThumbNail with 640, 640 and is re-encoded
				// as JPEG at quality 80, rather than being sent as raw file bytes as in
				// editUserInfo.
				Bitmap bf = Common.extractThumbNail(bitmapPath, 640, 640, false);
				baos = new ByteArrayOutputStream();
				bf.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] bFile = baos.toByteArray();

				// The full path, not just the file name, labels the item, which is sent under
				// user_cover.
				ImageItem imgItem = new ImageItem(bitmapPath, bFile, "user_cover");
				formFiles.add(imgItem);

			} catch (Exception e) {
				Logger.w(e);
			} catch (Error e) {
				Logger.w(e);
			}

		}


		// No form fields are added beyond the base params.
		return new CyverenUploadProtocol(context, HOST + "/user/uploadusercover", getPostParam(context), getHeader(context), formFiles, true, 0);
	}

	public static Protocol getPushMessage(Context context) {
		String url = HOST + "/app/push";

		return new CyverenProtocol(context, url, getPostParam(context), getHeader(context), true, 0);
	}

	public static Protocol getAnalytics(Context context, String log) {
		String url = HOST + "/app/statistics/";
		Param p = getPostParam(context);

		// The text goes under the key log here, whereas getAppLog uses info.
		p.append("log", log);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getAppBasic(Context context, String userid, String sign_code) {
		String url = HOST + "/app/basic";
		Param p = getPostParam(context);
		p.append("user_id", userid);
		p.append("sign_code", sign_code);

		return new CyverenProtocol(context, url, p, getHeader(context), true, 0);
	}

	public static Protocol getEMagazineDetail(Context context, String url) {
		// The caller's URL is used as is, without HOST, with null params and header, and with the
		// boolean flag false instead of true.
		return new CyverenProtocol(context, url, null, null, false, 2);
	}
};
