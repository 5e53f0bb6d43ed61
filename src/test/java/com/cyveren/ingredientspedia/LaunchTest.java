package com.cyveren.ingredientspedia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyveren.lib.util.SharePersistent;

import org.junit.Test;

public class LaunchTest extends JobTestBase {

	@Test
	public void splashActivatesOnceThenOpensMain() {
		StartActivity splash = start(StartActivity.class, new Intent());
		idleUntil("activation", () -> !SharePersistent.getInstance().getPerference(splash, "active_sn").isEmpty());
		assertEquals(1, server.calls("/pad/active/").size());
		idleFor(2000);
		Intent next = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
