/*
 * Wraps an Android toast whose default view is replaced by the custom_toast layout, and carries an
 * int flags field. Callers build it with makeText, optionally passing flags through the
 * four-argument overload, and then call show, which forwards to the platform toast.
 */
package com.eltatec.lib.display;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.config.Globals;

public class Toast {

    public static int FLAG_DISABLE_DISPLAY_IF_PLAYING = 1;

    public android.widget.Toast toastObj;
    public int flags=0;

    public static int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    public Toast(android.widget.Toast toastObj) {
        this.toastObj = toastObj;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        android.widget.Toast toastObj = null;

        toastObj = android.widget.Toast.makeText(context, text, duration);

        // The inflater comes from the application context held by Globals, not from the context
        // argument. The message is written into the layout's text view, and that view replaces the
        // platform toast's own before wrapping.
        LayoutInflater inflater = (LayoutInflater) Globals.getAppContext()
                .getSystemService(Globals.getAppContext().LAYOUT_INFLATER_SERVICE);
        View customToastroot = inflater.inflate(R.layout.custom_toast, null);

         ((TextView)customToastroot.findViewById(R.id.text)).setText(text);
         toastObj.setView(customToastroot);
        return new Toast(toastObj);
    }

    public static Toast makeText(Context context, CharSequence text, int duration, int flags) {
        Toast toast = makeText(context, text, duration);
        toast.flags = flags;
        return toast;
    }

    public View getView() {
        return toastObj.getView();
    }

    public void show() {
        toastObj.show();
    }
}
