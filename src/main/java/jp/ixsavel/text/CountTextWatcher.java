/*
 * Keeps a TextView showing the length of the watched text. The length is formatted through a
 * string resource that takes it as its format argument, and only onTextChanged does any work.
 */
package jp.ixsavel.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public class CountTextWatcher implements TextWatcher {
    private Context mContext;
    private TextView mCountTextView;
    private int mCountResourceId;

    /**
     * Always throws, so only the three-argument constructor gives a usable watcher.
     */
    public CountTextWatcher(Context context) {
        // please use other constructor.
        mContext = context;
        throw new IllegalAccessError("use other constructor.");
    }

    public CountTextWatcher(Context context, View view, int countResourceId) {
        mContext = context;
        // The view must be a TextView, or the cast fails at construction.
        this.mCountTextView = (TextView) view;
        this.mCountResourceId = countResourceId;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The length counts UTF-16 chars, so a character outside the Basic Multilingual Plane,
        // such as many emoji, adds 2.
        mCountTextView.setText(mContext.getString(mCountResourceId, charSequence.length()));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
