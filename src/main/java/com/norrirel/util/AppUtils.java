/*
 * Static helpers over a Context: toasts from string resources or text, short for toast and
 * showToast and long for showMessage, plus package look-ups through PackageManager. The int
 * overloads resolve the resource and pass the string on, so every message path ends in
 * Toast.makeText with its duration.
 */
package com.norrirel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: toasts, longer messages and package look-ups.
 */
public final class AppUtils {

	/**
	 * The private constructor means the class only holds static methods.
	 */
	private AppUtils() {
	}

	public static void toast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getString(resId));
	}

	/**
	 * A message stays on screen longer than a toast.
	 */
	public static void showMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns true when PackageManager knows the package name; NameNotFoundException is the false
	 * case.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getVersionCode(Context context) {
		return packageInfo(context).versionCode;
	}

	public static String getVersionName(Context context) {
		return packageInfo(context).versionName;
	}

	/**
	 * Flags of 0 request the basic PackageInfo, which holds both versionCode and versionName.
	 */
	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always installed
			throw new IllegalStateException(e);
		}
	}
}
