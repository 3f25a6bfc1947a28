/*
 * Answers package questions through the PackageManager: the app's own ApplicationInfo and
 * PackageInfo, whether another package is installed, and a package's icon. Own-package info,
 * installed flags requested with system set, and icons are memoized in static fields and maps.
 * Nothing here clears them, so each keeps its first answer for the life of the process.
 */
package android.ext.content.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public final class PackageUtils {

	private static ApplicationInfo APP_INFO = null;
	private static PackageInfo PKG_INFO = null;
	private static final HashMap<String,Boolean> INSTALL = new HashMap<String,Boolean>();
	private static final HashMap<String,Drawable> ICONS = new HashMap<String,Drawable>();

	/**
	 * The Context is used only on the first call. A missing own package is rethrown as an
	 * unchecked exception.
	 */
	public static ApplicationInfo getApplicationInfo( final Context ctx ) {
		try {
			if( APP_INFO == null ) {
				APP_INFO = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return APP_INFO;
	}

	public static PackageInfo getPackageInfo( final Context ctx ) {
		try {
			if( PKG_INFO == null ) {
				PKG_INFO = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return PKG_INFO;
	}

	/**
	 * Uncached check: true when getPackageInfo finds pkg, false on NameNotFoundException.
	 */
	public static boolean isInstalled( final Context ctx, final String pkg ) {
		boolean installed = false;
		try {
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException ignore) {}
		return installed;
	}

	// result is cached per package when system is true
	public static boolean isInstalled( final Context ctx, final String pkg, final boolean system ) {
		final boolean installed;
		if( system == false ) {
			installed = isInstalled(ctx, pkg);
		} else {
			// A package installed or removed after its first check keeps the recorded answer.
			if( INSTALL.containsKey(pkg) == false ) {
				INSTALL.put(pkg, isInstalled(ctx, pkg));
			}
			installed = INSTALL.get(pkg);
		}
		return installed;
	}

	// icon is cached per package, falls back to the given resource
	public static Drawable getIcon( final Context ctx, final String pkg, final int defaultResId ) {
		// The fallback drawable is cached too, so a package installed later still gets the default
		// icon from this method.
		if( ICONS.containsKey(pkg) == false ) {
			ICONS.put(pkg, loadIcon(ctx, pkg, defaultResId));
		}
		return ICONS.get(pkg);
	}

	private static Drawable loadIcon( final Context ctx, final String pkg, final int defaultResId ) {
		Drawable icon;
		try {
			final PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
			icon = pkgInfo.applicationInfo.loadIcon(ctx.getPackageManager());
		} catch( PackageManager.NameNotFoundException e ) {
			icon = ctx.getResources().getDrawable(defaultResId);
		}
		return icon;
	}

}
