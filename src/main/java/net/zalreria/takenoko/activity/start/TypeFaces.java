/*
 * Caches asset Typefaces by path in a static map that is never cleared. All access holds the map's
 * lock, so concurrent first calls load a path only once.
 */
package net.zalreria.takenoko.activity.start;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * assetsのフォント。パスごとに一度だけ読み込み、以後は同じTypefaceを返す。
 */
public class TypeFaces {
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface getTypeFace(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				// context is used only here, on the first load of a path.
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
