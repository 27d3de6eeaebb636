package jp.ixsavel.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PropertyUtil {
	
	private PropertyUtil() {}

	/**
	 * Any failure to load the bundle comes back as null, so callers must check for null.
	 */
	public static ResourceBundle getBundle(String path) {
		try {
			return ResourceBundle.getBundle(path);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * プロパティ文字列を取得します.<br>
	 *
	 * @param bundle プロパティ
	 * @param key プロパティキー
	 * @return プロパティ文字列
	 */
	public static String getPropertyString(ResourceBundle bundle, String key) {
		if (bundle == null) {
			return null;
		}
		// Unlike getPropertyStringOrNull, a missing key is not caught here and the
		// MissingResourceException reaches the caller.
		return bundle.getString(key).trim();
	}

	/**
	 * プロパティ文字列を取得します.<br>
	 *
	 * @param bundle プロパティ
	 * @param key プロパティキー
	 * @return プロパティ文字列。null の場合は null を返す。
	 */
	public static String getPropertyStringOrNull(ResourceBundle bundle, String key) {
		if (bundle == null) {
			return null;
		}
		try {
			return bundle.getString(key).trim();
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * プロパティ文字列を取得します. なければ指定した定数を返す<br>
	 * 
	 * @param bundle プロパティ
	 * @param key プロパティキー
	 * @param constant 定数
	 * @return プロパティ文字列。null の場合は 定数を返す。
	 */
	public static String getPropertyStringOrConst(ResourceBundle bundle, String key, String constant) {
		// Both a null bundle and a missing key fall back to constant. A present value is returned
		// trimmed, even if that leaves it empty.
		String property = getPropertyStringOrNull(bundle, key);
		return property == null ? constant : property;
	}
}
