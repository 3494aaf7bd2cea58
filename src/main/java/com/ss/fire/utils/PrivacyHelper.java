/*
 * Shows the first-run privacy consent dialog and reports the choice through PrivacyCallback.
 * checkAndShowPrivacy initialises GameHelper, then either calls back at once with (true, false)
 * when consent was stored, or builds the dialog. Confirm stores consent and calls back (true,
 * true); cancel calls back (false, false) and finishes the activity. Two phrases in the message
 * are made clickable and open the user agreement and the privacy policy through GameHelper.
 */
package com.ss.fire.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.extra.GameHelper;
import com.seven.zdb.vivo.R;

public class PrivacyHelper {
    public static String privacyUrl = "https://docs.example/permission/app_privacy.html";
    public static String userAgreementUrl = "https://docs.example/permission/app_user.html";
    public static Context appContext;

    public static void openPrivacyPolicy() {
        GameHelper.getInstance().openDialogWebView(privacyUrl, "《隐私政策》", "");
    }

    public static void openUserAgreement() {
        GameHelper.getInstance().openUserAgreement(userAgreementUrl);
    }

    /**
     * callback must be non-null when consent is not yet stored, since the dialog buttons call it
     * without a check.
     */
    public static void checkAndShowPrivacy(Context context, PrivacyCallback callback) {
        GameHelper.getInstance().init(context);
        appContext = context;
        if (!PermissionHelper.isPrivacyAgreed()) {
            showPrivacyTipsDialog(context, callback);
        } else {
            if (callback != null) {
                callback.onResult(true, false);
            }
        }
    }

    public interface PrivacyCallback {
        void onResult(boolean agree, boolean startAd);
    }

    /**
     * context must be an Activity: it is cast both for the display width and for finish on cancel.
     */
    public static void showPrivacyTipsDialog(Context context, PrivacyCallback callback) {
        final PrivacyDialog dialog = new PrivacyDialog(context);
        TextView messageTv = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.btn_enter);
        dialog.show();
        String appName = context.getResources().getString(com.qq.e.R.string.app_name);
        // The format string receives the app name three times.
        String content = context.getResources().getString(R.string.privacy_tips, appName, appName, appName);
        String key1 = context.getResources().getString(R.string.privacy_tips_key1);
        // lastIndexOf finds the last occurrence of each key in the raw string, but the spans are
        // placed at those offsets in the Html-parsed text. The two line up only while the text
        // before the keys has no markup that Html.fromHtml changes in length.
        int start1 = content.lastIndexOf(key1);
        int end1 = start1 + key1.length();
        String key2 = context.getResources().getString(R.string.privacy_tips_key2);
        int start2 = content.lastIndexOf(key2);
        int end2 = start2 + key2.length();

        CharSequence firstStatement = context.getResources().getString(R.string.to_app_statement_content_1);
        CharSequence otherStatement = context.getResources().getString(R.string.to_app_statement_content_2);
        // The statements go after content, so they do not shift the key offsets; Html.fromHtml
        // turns each <br><br> into a blank line.
        CharSequence text = content + "<br><br>" + firstStatement + "<br><br>" + otherStatement;
        SpannableStringBuilder spannable = new SpannableStringBuilder(Html.fromHtml(text.toString()));
        // The first span opens the user agreement and the second the privacy policy. Both drop the
        // underline and use colour c_06afc8.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUserAgreement();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(R.color.c_06afc8));
            }
        }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(R.color.c_06afc8));
            }
        }, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for the ClickableSpan clicks to fire, and the transparent
        // highlight hides the tap flash.
        messageTv.setHighlightColor(Color.TRANSPARENT);
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(spannable);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Example: a display 1080 pixels wide gives a dialog width of 864.
        layoutParams.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(layoutParams);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onResult(false, false);
                ((Activity) context).finish();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Consent is stored before the callback so that later launches take the
                // already-agreed path.
                PermissionHelper.setPrivacyAgreed();
                callback.onResult(true, true);
            }
        });
        dialog.show();
    }
}
