/*
 * Checks behaviour of the com.cyveren.lib library and the WebAPI calls made through it. These are
 * Param's field order and replacement, ReflectionFactory filling bean fields from JSON,
 * Repository's key order and how it reads stored bytes back, uncached requests going to the server
 * each time, and Utils.parseUrl.
 */
package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyveren.ingredientspedia.bean.ApkBeanList;
import com.cyveren.ingredientspedia.bean.IngredientList;
import com.cyveren.ingredientspedia.bean.Users;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the maker's library that the jobs rest on.
 */
public class LibraryTest extends JobTestBase {

	@Test
	public void paramKeepsOrderReplacesByNameAndSendsNullAsEmpty() {
		// Trace: user_id=null gives "user_id=". Then b=2 and a=1 are appended. A second b replaces
		// the value 2 with 3 but keeps b's first place, giving "user_id=&b=3&a=1". toAscString
		// sorts by name, giving a, b, user_id.
		Param p = new Param().append("user_id", null).append("b", "2").append("a", "1").append("b", "3");
		assertEquals("user_id=&b=3&a=1", p.toString());
		assertEquals("a=1&b=3&user_id=", p.toAscString());
		p.remove("b");
		assertEquals("user_id=&a=1", p.toString());
	}

	@Test
	public void reflectionFillsPublicFieldsByKeyWithoutParsing() throws Exception {
		// The JSON user_id is the string "7" but is read into the number 7. The unknown key
		// "extra" is ignored.
		Users.User user = ReflectionFactory.create(new JSONObject("{\"user_id\":\"7\",\"nick\":\"n\",\"recipes_count\":3,\"extra\":1}"),
				Users.User.class);
		assertEquals("inherited field", 7, user.user_id);
		assertEquals("n", user.nick);
		assertEquals(3, user.recipes_count);
		assertEquals("absent keys keep their default", -1, user.relationship);

		ApkBeanList.ApkBean apk = ReflectionFactory.create(new JSONObject("{\"name\":\"app\",\"client\":2}"), ApkBeanList.ApkBean.class);
		assertEquals("app", apk.name);
		assertEquals(2, apk.client);
	}

	@Test
	public void repositoryListsNewestFirstAndReadsSerialisedBytes() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "repo");
		Repository repository = new Repository(dir.getPath());
		for (String key : new String[] { "a", "b", "c" }) {
			repository.addEntry(key, key.toUpperCase());
		}
		// Adding "a" again updates its value and moves it to the front. keys() lists the newest
		// first, so the order becomes a, c, b.
		repository.addEntry("a", "A2");
		assertEquals(Arrays.asList("a", "c", "b"), repository.keys());
		assertEquals("A2", repository.getEntry("a"));

		IngredientList.Ingredient ingredient = IngredientsTest.ingredient(5, "芹菜");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ingredient);
		// The value is stored as a byte array of a serialised object, and getEntry gives back the
		// object itself, not the bytes.
		repository.addEntry(".5", bytes.toByteArray());
		assertEquals("芹菜", ((IngredientList.Ingredient) repository.getEntry(".5")).title);
		assertNull(repository.getEntry("missing"));
		repository.removeAll();
		assertTrue(repository.keys().isEmpty());
	}

	@Test
	public void uncachedCallsAlwaysAskTheServer() {
		AtomicReference<Bean> answer = new AtomicReference<>();
		for (int i = 1; i <= 2; i++) {
			// The answer is reset on each pass so the wait only ends on this pass's answer.
			answer.set(null);
			WebAPI.getSearch(RuntimeEnvironment.getApplication(), "菜", 0, 8).startTrans(new Protocol.OnJsonProtocolResult(IngredientList.class) {
				@Override
				public void onResult(Bean bean) {
					answer.set(bean);
				}

				@Override
				public void onException(Exception e) {
					throw new AssertionError(e);
				}
			});
			idleUntil("answer", () -> answer.get() != null);
			// The call count rises to 1 and then 2, so the second identical search was sent to the
			// server and not answered from a cache.
			assertEquals(i, server.calls("/ingredients/search/").size());
		}
		// Three ingredients in the server data have titles containing "菜".
		assertEquals(3, ((IngredientList) answer.get()).ingredients.size());
	}

	@Test
	public void parseUrlReadsQueryAndFragment() {
		// Values come from both the query and the fragment, and %20 is decoded to a space.
		Bundle values = Utils.parseUrl("http://cb.example/x?error_code=1#access_token=a%20b&expires_in=60");
		assertEquals("1", values.getString("error_code"));
		assertEquals("a b", values.getString("access_token"));
		assertEquals("60", values.getString("expires_in"));
	}
}
