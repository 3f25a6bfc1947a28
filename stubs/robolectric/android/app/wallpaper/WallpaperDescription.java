/*
 * Stand-in, for the tests only: Android 16's wallpaper description, which SDK 35 doesn't have. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its methods, so WallpaperManager can't load under SDK 35 without it. Nothing calls it.
 */
package android.app.wallpaper;

/**
 * Empty here, unlike Android 16's Parcelable class.
 */
public final class WallpaperDescription {
}
