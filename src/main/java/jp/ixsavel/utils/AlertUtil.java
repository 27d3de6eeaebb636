package jp.ixsavel.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import jp.ixsavel.R;

/**
 * アラート表示用ユーティリティ
 */
public class AlertUtil {

	/**
	 * The confirm variants set no negative button, so only the OK button is shown.
	 */
	public static void showConfirmAlert(Context context, String title, String message, String okButton, DialogInterface.OnClickListener onClickOkListener, boolean isCancelable) {
		showAlert(context, title, message, okButton, onClickOkListener, null, null, isCancelable);
	}

	public static void showConfirmAlert(Context context, String title, String message, String okButton, DialogInterface.OnClickListener onClickOkListener) {
		showAlert(context, title, message, okButton, onClickOkListener, null, null);
	}

	public static void showConfirmAlert(Context context, String title, String message, String okButton) {
		showConfirmAlert(context, title, message, okButton, null);
	}

	/**
	 * Message alerts have no title and are cancelable.
	 */
	public static void showMessageAlert(Context context, String message, String okButton) {
		showConfirmAlert(context, null, message, okButton, null);
	}

	public static void showMessageAlert(Context context, String message, String okButton, DialogInterface.OnClickListener onClickOkListener) {
		showConfirmAlert(context, null, message, okButton, onClickOkListener);
	}

	public static void showAlert(Context context,
								 String title,
								 String message,
								 String okButton,
								 DialogInterface.OnClickListener onClickOkListener,
								 String cancelButton,
								 DialogInterface.OnClickListener onClickCancelListener) {
		// Without an isCancelable argument the dialog can be dismissed with back or an outside
		// tap.
		showAlert(context, title, message, okButton, onClickOkListener, cancelButton, onClickCancelListener, true);
	}

	public static void showAlert(Context context,
								 String title,
								 String message,
								 String okButton,
								 DialogInterface.OnClickListener onClickOkListener,
								 String cancelButton,
								 DialogInterface.OnClickListener onClickCancelListener,
								 boolean isCancelable) {

		// A null context shows nothing and calls no listener.
		if (context == null) {
			return;
		}

		// Every alert uses DefaultDialogTheme. Each null title, message or button label is left
		// out of the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);

		if (title != null) {
			alertDialogBuilder.setTitle(title);
		}

		if (message != null) {
			alertDialogBuilder.setMessage(message);
		}

		if (okButton != null) {
			alertDialogBuilder.setPositiveButton(okButton, onClickOkListener);
		}

		if (cancelButton != null) {
			alertDialogBuilder.setNegativeButton(cancelButton, onClickCancelListener);
		}

		// When false, the back key and outside taps do not dismiss the dialog, so only a button
		// can close it.
		alertDialogBuilder.setCancelable(isCancelable);

		// ダイアログの作成
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログの表示
		alertDialog.show();

		// Changing the color of the button
		Button mButtonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// getButton only returns the button after show(), so recoloring must come after it. It is
		// null for a button that was never set.
		if (mButtonNegative != null) {
			mButtonNegative.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
		}

		Button mButtonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (mButtonPositive != null) {
			mButtonPositive.setTextColor(ContextCompat.getColor(context, R.color.app_red));
		}
	}

}
