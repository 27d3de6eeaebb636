/*
 * Small static UI helpers: a touch highlight for solid-colour backgrounds, alpha scaling of
 * colours, screen and status bar sizes, margin get/set in the array order {left, top, right,
 * bottom}, and recolouring of drawables. The recolouring methods dispatch on the drawable's
 * concrete type. The StateListDrawable variants pick one child by index and hand it to the plain
 * Drawable overload, which recurses into RippleDrawable layers. No state is kept between calls.
 */
package jp.ixsavel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.ixsavel.view.activity.BaseProgressBarActivity;

public class ViewUtil {

    /**
     * bufferFloatは0.0-1.0
     */
    public static void buttonEffect(@NonNull final View view){
        // Delegates with bufferFloat 0 and highlight 0, so the press colour is the original colour
        // at 70% of its alpha.
        buttonEffect(view, 0f, 0);
    }

    public static void buttonEffect(@NonNull final View view, float bufferFloat){
        buttonEffect(view, bufferFloat, 0);
    }

    public static void buttonEffect(@NonNull final View view, final int highlightColor){
        buttonEffect(view, 0f, highlightColor);
    }

    /**
     * Installs a touch listener only when the background is a ColorDrawable; otherwise the view is
     * left untouched. The original colour is captured now, so a background changed later is
     * overwritten on release. A highlightColor of 0 means none was given, so fully transparent
     * black cannot be used as a highlight. Example: background 0xFF2196F3 with defaults is shown
     * while pressed at alpha round(255 × 0.7) = 179, i.e. 0xB32196F3.
     */
    public static void buttonEffect(@NonNull final View view, final float bufferFloat,
                                    final int highlightColor){
        Drawable buttonDrawable = view.getBackground();
        if(buttonDrawable instanceof ColorDrawable){
            final int bufferColor = ((ColorDrawable)buttonDrawable).getColor();
            // Replaces any touch listener already set on the view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A non-zero highlightColor wins. Otherwise the alpha-scaled original
                            // is used.
                            int color = highlightColor != 0 ? highlightColor
                                    : getColorWithAlpha(bufferColor, bufferFloat > 0 ?
                                    bufferFloat : .7f);
                            view.setBackgroundColor(color);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // ACTION_UP and ACTION_CANCEL restore the color.
                            v.setBackgroundColor(bufferColor);
                            v.invalidate();
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own press and
                    // click handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Keeps RGB and multiplies only the alpha channel by ratio, rounding the result; e.g. alpha
     * 200 and ratio 0.5 give 100.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * EditTextのバリデーション(Emailアドレス)
     *
     * @return EMailアドレスがvalidならばtrue
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * 端末のステータスバーの高さをreturn
     * status_bar_heightが取れなければ0を返す
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        int result = 0;
        // Looks up the framework's dimension resource by name at runtime; the returned size is in
        // pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * スクリーン幅をreturn
     */
    public static int getScreenWidth() {
        // Uses system resources, so the value is the whole display in pixels, not the app window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * スクリーン高をreturn
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Viewの背景色を取得する
     */
    public static int getBackgroundColor(@NonNull View view) {
        Drawable background = view.getBackground();
        if(background instanceof ColorDrawable) {
            return ((ColorDrawable)background).getColor();
        } else {
            // Non-colour and missing backgrounds both return 0, the same value as a transparent
            // colour.
            return 0;
        }
    }

    /**
     * Relative Layout の rule を削除（SDKバージョン対応）
     */
    @SuppressLint("NewApi")
    public static void removeRule(RelativeLayout.LayoutParams params, int rule) {
        if (params == null) {
            return;
        }

        if (CommonUtils.isSDK17Above()) {
            params.removeRule(rule);
        } else {
            // Below API 17 there is no removeRule; setting the rule's anchor to 0 is how
            // RelativeLayout marks a rule as unset.
            params.addRule(rule, 0);
        }
    }

    /**
     * メニューアイテムの文字色変更
     */
    @SuppressLint("ResourceAsColor")
    public static void setMenuItemTextColor(@NonNull MenuItem item, int color, @NonNull String title) {
        SpannableString ss = new SpannableString(title);
        // The span covers the whole title, so every character takes color.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
        item.setTitle(ss);
    }

    public static boolean isViewShown(View view) {
        if (view == null) {
            return false;
        }
        // A view counts as shown only if isShown is true and, when its direct context is a
        // BaseProgressBarActivity, that activity reports wasResumed.
        return (view.isShown() && isActivityResumed(view));
    }

    private static boolean isActivityResumed(View view) {
        // Any other context, including a wrapper around such an activity, is treated as resumed.
        return (!(view.getContext() instanceof BaseProgressBarActivity))
                || ((BaseProgressBarActivity)view.getContext()).wasResumed();
    }

    /**
     *  setMargin
     */
    public static void setViewMargin(View view, int left, int top, int right, int bottom) {
        // Views whose layout params carry no margins are skipped silently.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Params are reapplied only when a value changes, since setLayoutParams requests a new
        // layout.
        if (params.leftMargin != left
                || params.topMargin != top
                || params.rightMargin != right
                || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     *  setMargin from {left, top, right, bottom}, as getViewMargin gives them
     */
    public static void setViewMargin(View view, int[] margin) {
        // margin needs at least four elements, in the order getViewMargin returns them.
        setViewMargin(view, margin[0], margin[1], margin[2], margin[3]);
    }

    /**
     *  getMargin: {left, top, right, bottom}
     */
    public static int[] getViewMargin(View view) {
        // The cast is unchecked, so the view must already have MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
    }
    /**
     *  setBackgroundColor
     */
    public static void setBackgroundColor(Drawable drawable, int colorId) {
        // colorId is used directly as a colour int, not as a resource id. Shape, gradient and
        // colour drawables get a new fill. Bitmaps get an SRC_IN filter, which paints the colour
        // wherever the bitmap is non-transparent. Ripples on Android 5+ recurse into each layer.
        // Any other type, and null, is left as is.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable)drawable).getPaint().setColor(colorId);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(colorId);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable)drawable).setColor(colorId);
        } else if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable)drawable).setColorFilter(new PorterDuffColorFilter(colorId, PorterDuff.Mode.SRC_IN));
        } else if (CommonUtils.isAndroid5Above() && drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable)drawable;
            int numberOfLayers = rippleDrawable.getNumberOfLayers();
            if (numberOfLayers > 0) {
                for (int i = 0; i < numberOfLayers; i++) {
                    setBackgroundColor(rippleDrawable.getDrawable(i), colorId);
                }
            }
        }
    }

    /**
     *  setBackgroundColor
     */
    @SuppressLint("NewApi")
    public static void setBackgroundColor(StateListDrawable drawable, int colorId, int number) {
        // Children come from the drawable's constant state, and number indexes into them. An index
        // past the end returns without change.
        if (drawable.getConstantState() instanceof DrawableContainer.DrawableContainerState) {
            Drawable[] child = ((DrawableContainer.DrawableContainerState)drawable.getConstantState()).getChildren();
            if (number > child.length - 1) {
                return;
            }
            // For a LayerDrawable child, only its bottom layer at index 0 is recoloured.
            if (child[number] instanceof LayerDrawable) {
                setBackgroundColor(((LayerDrawable)child[number]).getDrawable(0), colorId);
            } else {
                setBackgroundColor(child[number], colorId);
            }
        }
    }

    /**
     * setStroke境界線露オブ background色
     */
    public static void setGradientDrawableColor(StateListDrawable drawable, int strokeColor,
                                                int strokeWidth, int bgColor, int number) {
        // Uses the same child lookup as setBackgroundColor. Only a GradientDrawable child is
        // changed: it gets the stroke width and colour plus the fill bgColor.
        if (drawable.getConstantState() instanceof DrawableContainer.DrawableContainerState) {
            Drawable[] child = ((DrawableContainer.DrawableContainerState)drawable.getConstantState()).getChildren();
            if (number > child.length - 1) {
                return;
            }
            if (child[number] instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) child[number];
                gradientDrawable.setStroke(strokeWidth, strokeColor);
                gradientDrawable.setColor(bgColor);
            }
        }
    }

    /**
     * TextViewのdrawable色を変更する
     */
    public static void setTextViewDrawableColor(TextView textView, @ColorInt int color) {
        if (textView == null) {
            return;
        }
        // getCompoundDrawables returns left, top, right and bottom in that order, so only the left
        // drawable at index 0 is tinted.
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables.length <= 0) {
            return;
        }
        Drawable drawable = drawables[0];
        if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * TextViewのdrawable色を変更する
     */
    public static void setTextViewStateListDrawableColor(TextView textView, @ColorInt int color, int disabledNumber) {
        if (textView == null) {
            return;
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables.length <= 0) {
            return;
        }
        Drawable drawable = drawables[0];
        if (drawable instanceof StateListDrawable) {
            // disabledNumber is the child index passed to the StateListDrawable overload of
            // setBackgroundColor.
            setBackgroundColor(((StateListDrawable) drawable), color, disabledNumber);
        }
    }
    /**
     * ImageButtonのdrawable色を変更する
     */
    public static void setImageButtonDrawableColor(ImageButton imageButton, @ColorInt int color) {
        if (imageButton == null) {
            return;
        }
        Drawable drawable = imageButton.getDrawable();
        if (drawable == null) {
            return;
        }
        // SRC_IN tints the image's non-transparent pixels with color and keeps its alpha shape.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

}
