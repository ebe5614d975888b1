/*
 * Static view helpers for the screens that MainActivity hosts: sizes in dp, spaced layout
 * parameters, wrapping text, and the look of buttons, check boxes and rounded backgrounds. Every
 * control background is a state list, so a pressed or disabled control looks different from a
 * resting one.
 */
package com.calsaren.finance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    static final int TEXT = 0xFF182D43;
    static final int PRIMARY = 0xFF08645A;
    static final int DANGER = 0xFFB3261E;
    static final int BORDER = 0xFFB8C7D6;

    private Ui() {}

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Full width, wrapped height, with a small gap above and below. */
    static LinearLayout.LayoutParams spaced(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 4), 0, dp(context, 4));
        return params;
    }

    /** Lets the text run over as many lines as it needs, starting at the reading side. */
    static void wrap(TextView view) {
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    static void check(CompoundButton option) {
        wrap(option);
        option.setTextColor(TEXT);
        option.setTextSize(16);
        option.setMinHeight(dp(option.getContext(), 44));
        option.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}}, new int[]{PRIMARY, 0xFF6B7C8D}));
    }

    /** A primary button is filled, a danger button is red, any other is white with a border. */
    static void button(Button button, boolean primary, boolean danger) {
        int fill = danger ? DANGER : primary ? PRIMARY : Color.WHITE;
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(button.getContext(), 48));
        button.setTextColor(fill == Color.WHITE ? TEXT : Color.WHITE);
        button.setBackground(interactive(button.getContext(), fill, fill == Color.WHITE ? BORDER : 0));
    }

    /** Fills the button with the given colour and white text. */
    static void action(Button button, int color) {
        button.setTextColor(Color.WHITE);
        button.setBackground(interactive(button.getContext(), color, 0));
    }

    /** A rounded rectangle; a stroke colour of 0 draws no border. */
    static GradientDrawable outline(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /** Resting, pressed (darker) and disabled (grey) looks of one control. */
    static Drawable interactive(Context context, int fill, int stroke) {
        StateListDrawable states = new StateListDrawable();
        float[] hsv = new float[3];
        Color.colorToHSV(fill, hsv);
        hsv[2] *= 0.8f;
        states.addState(new int[]{-android.R.attr.state_enabled}, outline(context, 0xFFD9DEE3, BORDER, 8));
        states.addState(new int[]{android.R.attr.state_pressed}, outline(context, Color.HSVToColor(hsv), stroke, 8));
        states.addState(new int[]{}, outline(context, fill, stroke, 8));
        return states;
    }
}
