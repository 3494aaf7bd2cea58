/*
 * Stand-in for Bytedance's Hume channel reader (com.bytedance.hume.readapk), which no registry
 * serves. A packer writes the channel into the installed package; this reads it from the package's
 * ZIP comment and answers "" when none is written (as here), so the app falls back to APP_CHANNEL.
 */
package com.bytedance.hume.readapk;

import android.content.Context;

import java.util.zip.ZipFile;

public class HumeSDK {
    public static String getChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null ? "" : comment.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
