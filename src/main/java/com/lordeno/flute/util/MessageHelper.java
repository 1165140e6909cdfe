/*
 * Shows short toast messages in a custom layout through one lazily created shared instance, whose
 * toast is reused for every message.
 */
package com.lordeno.flute.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lordeno.flute.R;
import com.lordeno.flute.componentUI.MyTextView;

public class MessageHelper {

    private static MessageHelper instance;
    private static Toast toast;
    MyTextView messageView;

    /**
     * Only the first caller's context builds the instance; contexts passed in later calls are
     * ignored.
     */
    public static MessageHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new MessageHelper(context);

        }

        return instance;
    }

    public MessageHelper(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.layout_toast, null);
        messageView = (MyTextView) view.findViewById(R.id.myTextViewMessage);

        // The toast field is static, so constructing another helper replaces it for every
        // instance.
        toast = new Toast(context);
        // Pins the toast to the top edge, 300 pixels down.
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.setView(view);
    }

    public void show(String message) {

        messageView.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }



}
