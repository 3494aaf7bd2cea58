/*
 * Privacy dialog with its own theme and layout that neither back nor an outside touch can dismiss,
 * so one of its buttons must be used.
 */
package com.ss.fire.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.seven.zdb.vivo.R;

public class PrivacyDialog extends Dialog {
    public Handler handler = null;
    public Context context = null;

    public PrivacyDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        this.setContentView(R.layout.dialog_privacy);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
