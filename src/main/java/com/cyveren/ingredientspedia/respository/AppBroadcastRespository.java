/*
 * Lazily created singleton that stores BroadcastBean objects in a Repository under a per-package
 * "broadcast" folder on external storage. Each bean is keyed by its id turned into a string. get
 * returns null when the lookup throws, and containsBroadcast scans the key list one entry at a
 * time.
 */
package com.cyveren.ingredientspedia.respository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.ingredientspedia.bean.BroadcastBean;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class AppBroadcastRespository {

	private static AppBroadcastRespository instance;
	/**
	 * Static, yet assigned in the constructor; only the context passed to the first getInstance
	 * call decides the path.
	 */
	private static Repository repository;
	private String APP_PATH = "";

	private AppBroadcastRespository(Context context) {
		buildPath(context);
		repository = new Repository(APP_PATH);
	}

	public static AppBroadcastRespository getInstance(Context context) {
		if (instance == null) {
			instance = new AppBroadcastRespository(context);
		}
		return instance;
	}

	private void buildPath(Context context) {
		APP_PATH = Environment.getExternalStorageDirectory() + "/cyveren/"
				+ context.getPackageName() + "/broadcast/";
	}

	public BroadcastBean get(String id) {
		BroadcastBean broadcastBean = null;
		try {
			broadcastBean = (BroadcastBean) repository.getEntry(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return broadcastBean;
	}

	public void saveBroadcast(BroadcastBean broadcastBean) {
		// The id + "" conversion yields the same string key that get and containsBroadcast compare
		// against.
		repository.addEntry(broadcastBean.id + "",
				broadcastBean);
	}

	public void deleteBroadcast(BroadcastBean broadcastBean) {
		try {
			repository.remove(broadcastBean.id + "");
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public boolean containsBroadcast(String id) {
		ArrayList<String> ids = repository.keys();
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i).equals(id)) {
				return true;
			}
		}
		return false;
	}
}
