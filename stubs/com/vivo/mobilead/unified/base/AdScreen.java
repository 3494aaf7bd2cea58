/*
 * Part of the vivo ad SDK stand-in (see com.vivo.mobilead.manager.VivoAdManager): what every ad
 * format shares. A load answers on the main looper, ready for a position id, failed for an empty one;
 * an ad is a plain view with the word "Ad" (tap: click) and a close mark (tap: close); a full-screen
 * ad shows that view in a dialog and reports shown when it opens.
 */
package com.vivo.mobilead.unified.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdScreen {
    public interface LoadResult {
        void ready();

        void failed(VivoAdError error);
    }

    public static void load(final AdParams params, final LoadResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (params == null || TextUtils.isEmpty(params.posId)) {
                    result.failed(new VivoAdError(40218, "position id is empty"));
                } else {
                    result.ready();
                }
            }
        });
    }

    /** Fills the layout with the word "Ad" on a blue ground and a grey close mark at its top right. */
    public static FrameLayout fill(FrameLayout layout, final Runnable click, final Runnable close) {
        Context context = layout.getContext();
        layout.setBackgroundColor(Color.rgb(0x1e, 0x3a, 0x8a));
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(24);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click.run();
            }
        });
        layout.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView closeMark = new TextView(context);
        closeMark.setText("×");
        closeMark.setTextColor(Color.BLACK);
        closeMark.setBackgroundColor(Color.LTGRAY);
        closeMark.setTextSize(18);
        closeMark.setGravity(Gravity.CENTER);
        closeMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        });
        layout.addView(closeMark, new FrameLayout.LayoutParams(64, 64, Gravity.TOP | Gravity.END));
        return layout;
    }

    public static FrameLayout view(Context context, Runnable click, Runnable close) {
        return fill(new FrameLayout(context), click, close);
    }

    /** Runs shown once, when the view is first attached to a window. */
    public static void onShown(View view, final Runnable shown) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public static Dialog showFullScreen(Activity activity, Runnable shown, Runnable click, final Runnable close) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(view(activity, click, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                close.run();
            }
        }));
        dialog.show();
        shown.run();
        return dialog;
    }
}
