// Stand-in for the maker's fork of jgilfelt's viewbadger BadgeView (6-argument constructor).
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A round count badge placed over the top corner of a target view group; hidden until shown. */
public class BadgeView extends TextView {
    public BadgeView(Context context, View target, float size, float maxSize, int badgeColor, boolean rtl) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(badgeColor);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2);
        setGravity(Gravity.CENTER);
        setMinWidth((int) size);
        setMinHeight((int) size);
        setMaxWidth((int) maxSize);
        setVisibility(GONE);
        if (target instanceof ViewGroup) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | (rtl ? Gravity.LEFT : Gravity.RIGHT));
            ((ViewGroup) target).addView(this, params);
        }
    }

    /** Shows the badge; the flag (animate, in the public library) is not used. */
    public void show(boolean animate) {
        setVisibility(VISIBLE);
    }
}
