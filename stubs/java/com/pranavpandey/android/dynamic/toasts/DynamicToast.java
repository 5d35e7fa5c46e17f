/*
 * Stand-in for the dynamic-toasts library, which is not served: the one call the service makes.
 * See README.md.
 */
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class DynamicToast {
    /** A toast that shows the text beside the icon, light on a dark background. */
    public static Toast make(Context context, CharSequence text, Drawable icon, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(padding);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        view.setTextColor(Color.WHITE);
        view.setText(text);
        toast.setView(view);
        return toast;
    }

    private DynamicToast() {
    }
}
