/*
 * Shows a terms of service panel that switches between a small and a large layout. Each switch
 * removes the current child and inflates the other layout, so the click listeners must be attached
 * again to the new views every time. The mIsExpanded flag records which layout is showing and
 * makes repeated expand or collapse calls do nothing. Tapping the small layout expands it; in the
 * large one, a tap collapses it and the button opens the rules page.
 */
package jp.ixsavel.view.conversation;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.ixsavel.R;
import jp.ixsavel.view.activity.WebViewActivity;

public class TermOfServiceView extends LinearLayout {
    private Context mContext;
    /**
     * Starts false because init inflates the small layout.
     */
    private boolean mIsExpanded = false;

    public TermOfServiceView(Context context) {
        this(context, null);
    }

    public TermOfServiceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TermOfServiceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        addView(LayoutInflater.from(mContext).inflate(R.layout.view_term_of_service_small, this, false));
        findViewById(R.id.term_of_service_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expand();
            }
        });
    }

    public void collapse() {
        if (!mIsExpanded)
            return;

        mIsExpanded = false;
        // Without removing the old child, both layouts would stay stacked in this LinearLayout.
        removeAllViews();
        addView(LayoutInflater.from(mContext).inflate(R.layout.view_term_of_service_small, this, false));
        findViewById(R.id.term_of_service_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expand();
            }
        });
    }

    public void expand() {
        if (mIsExpanded)
            return;

        mIsExpanded = true;
        removeAllViews();
        addView(LayoutInflater.from(mContext).inflate(R.layout.view_term_of_service_large, this, false));
        findViewById(R.id.term_of_service_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
            }
        });
        findViewById(R.id.term_of_service_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the rules page in the app's web view screen, titled with the
                // term_of_service string.
                WebViewActivity.launchActivityForAppSetting(view.getContext(), "https://service.example/pages/rules", mContext.getString(R.string.term_of_service));
            }
        });

    }

    public boolean isExpanded() {
        return mIsExpanded;
    }
}
