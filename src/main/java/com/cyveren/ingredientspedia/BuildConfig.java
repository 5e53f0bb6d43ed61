package com.cyveren.ingredientspedia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
