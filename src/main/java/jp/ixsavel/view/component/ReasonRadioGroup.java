package jp.ixsavel.view.component;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.ixsavel.R;

/**
 * 理由の選択肢。配列リソースの項目ごとにラジオボタンを並べ、選ばれた項目の位置を返す。
 * 通報画面とアカウント削除画面で使う。
 */
public class ReasonRadioGroup extends RadioGroup {

    public ReasonRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a radio button per reason of the array; the given button is enabled once one is checked.
     */
    public void setReasons(int arrayRes, final View button) {
        String[] reasons = getResources().getStringArray(arrayRes);
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(ViewCompat.generateViewId());
            radioButton.setTag(i);
            radioButton.setText(reasons[i]);
            radioButton.setPadding(0, padding, 0, padding);
            addView(radioButton);
        }
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                button.setEnabled(getCheckedReason() >= 0);
            }
        });
    }

    /**
     * @return the checked reason's index in the array, or -1
     */
    public int getCheckedReason() {
        View checked = findViewById(getCheckedRadioButtonId());
        return checked != null ? (Integer) checked.getTag() : -1;
    }
}
