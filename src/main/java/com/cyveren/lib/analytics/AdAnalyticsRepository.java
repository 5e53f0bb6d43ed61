package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Ad events kept as files in one folder until they are sent.
 */
public class AdAnalyticsRepository {

	private Repository repository;

	/**
	 * context is not used.
	 */
	public AdAnalyticsRepository(Context context, String path) {
		repository = new Repository(path);
	}

	public void save(AnalyticsBean bean) {
		// A random key for each event, so equal events are kept as separate files.
		repository.addEntry(UUID.randomUUID().toString(), bean);
	}

	/**
	 * Entries that can't be read are left out.
	 */
	public ArrayList<AnalyticsBean> getBeans(Context context) {
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		for (String key : repository.keys()) {
			try {
				// A file holding another type fails the cast and is skipped the same way.
				beans.add((AnalyticsBean) repository.getEntry(key));
			} catch (Exception e) {
				Logger.w(e);
			}
		}
		return beans;
	}

	public void removeAll() {
		repository.removeAll();
	}
}
