/*
 * Shows a short snackbar on a given view, with its message text set to 14 sp.
 */
package jp.ixsavel.utils;

import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ixsavel.R;

public class SnackbarUtil {
	
	/**
	 * スナックバーを表示
	 * @param rootView
	 * @param message
	 */
	public static void showSnackBar(View rootView, String message) {
		// A null view or an empty message shows nothing.
		if (rootView == null || TextUtils.isEmpty(message)) {
			return;
		}

		Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
		ViewGroup group = (ViewGroup) snackbar.getView();
		TextView textView = (TextView) group.findViewById(R.id.snackbar_text);
		textView.setTextSize(14);
		snackbar.show();
	}
}
