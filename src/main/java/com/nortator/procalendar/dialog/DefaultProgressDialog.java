/*
 * Shows a loading dialog with an optional message. The setters only store values, and onCreateView
 * applies them, so setCancelableFlag, setKeyListener and setMessage work only if called before the
 * view is created. updateMessage changes the text once the dialog is shown.
 */
package com.nortator.procalendar.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

public class DefaultProgressDialog extends BaseDialog {
    private DialogInterface.OnKeyListener keyListener;

    public void setCancelableFlag(boolean cancelableFlag) {
        this.cancelableFlag = cancelableFlag;
    }

    private boolean cancelableFlag = true;

    private TextView messageView;

    private String message;

    public void setKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // When not cancelable, back presses and outside taps do not close the dialog. The key
            // listener is installed only in this case, so a keyListener has no effect while
            // cancelableFlag is true.
            if (!cancelableFlag) {
                getDialog().setCanceledOnTouchOutside(false);
                getDialog().setCancelable(false);

                if (keyListener != null) {
                    getDialog().setOnKeyListener(keyListener);
                }
            }
        } catch (NullPointerException e) {
            // If the dialog or window is missing, the stack trace is printed and the view is still
            // inflated.
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.dialog_loading, container, false);
        messageView = rootView.findViewById(R.id.progress_text);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        return rootView;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void updateMessage(String message) {
        // Needs onCreateView to have run first; before that messageView is null.
        messageView.setText(message);
    }
}
