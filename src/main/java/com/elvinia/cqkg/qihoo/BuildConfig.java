package com.elvinia.cqkg.qihoo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
