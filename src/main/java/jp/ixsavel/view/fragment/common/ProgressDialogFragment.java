/*
 * Builds a dialog that cannot be cancelled and has no title, holding only a centered spinner on a
 * fully transparent layout. onCreateDialog builds this content first, and onActivityCreated later
 * sizes the dialog window to the display's pixel size and sets its window animation.
 */
package jp.ixsavel.view.fragment.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.ixsavel.R;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
        );
        // Alpha 0 makes the layout itself fully transparent, so only the spinner is drawn by this
        // view.
        relativeLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        relativeLayout.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(getContext());
        // SRC_IN keeps the spinner's shape but paints it entirely in the app_red color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.app_red), PorterDuff.Mode.SRC_IN);

        relativeLayout.addView(progressBar);

        Dialog progressDialog = new Dialog(getContext(), R.style.TransparentDialog);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close it, so it goes away only when code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(relativeLayout);

        return progressDialog;
    }

    /**
     * 全画面表示を行う
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // These attributes are changed here and applied by the setAttributes call at the end.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The window takes the display's pixel size, for example 1080 wide and 1920 tall on a 1080
        // by 1920 screen, so the dialog covers the whole screen.
        lp.height = outMetrics.heightPixels;
        lp.width = outMetrics.widthPixels;

        // Uses the platform fade animation style as the window animation value.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;

        dialog.getWindow().setAttributes(lp);
    }
}
