/*
 * Finds the current process name and caches the first non-empty one in sCachedProcessName.
 * getProcessName tries Application.getProcessName on Android P and later, then reflection on
 * ActivityThread, then the running-process list matched by pid, then /proc/<pid>/cmdline. The P
 * call and a String result from reflection return directly, even when empty, giving the cache,
 * which may be null. Other failures fall through to the next source.
 */
package com.ss.fire.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class ProcessNameHelper {
    public static String sCachedProcessName;

    /**
     * Reads cmdline one char at a time in ISO-8859-1, so each byte becomes one char. It stops at
     * the first zero byte or end of stream, keeping only the first NUL-terminated field. Any error
     * closes the reader and returns an empty string.
     */
    public static String readProcessNameFromProc() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) > 0) {
                // c为0表示字符串结束, 中间可以换行
                sb.append((char) c);
            }
            String result = sb.toString();
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            return result;
        } catch (Throwable ignored) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored2) {
            }
            return "";
        }
    }

    public static String getProcessName(Context ctx) {
        if(!TextUtils.isEmpty(sCachedProcessName)) {
            return sCachedProcessName;
        }

        // On P and later this is the only source tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!TextUtils.isEmpty(processName)) {
                sCachedProcessName = processName;
            }
            return sCachedProcessName;
        }

        // Any reflection failure is swallowed and falls through to the ActivityManager lookup.
        try {
            // 反射获取processName
            Class<?> activityThread = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());

            Object processName;
            // From JELLY_BEAN_MR2 the static currentProcessName method is used; before that the
            // name comes from the current ActivityThread instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Method method = activityThread.getDeclaredMethod("currentProcessName");
                method.setAccessible(true);
                processName = method.invoke(null);
            } else {
                Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                Method getProcessName = activityThread.getDeclaredMethod("getProcessName");
                getProcessName.setAccessible(true);

                Object activityThreadInstance = currentActivityThread.invoke(null);
                processName = getProcessName.invoke(activityThreadInstance);
            }
            // Only a non-String result, such as null, falls through to the next source.
            if (processName instanceof String) {
                if (!TextUtils.isEmpty((String) processName)) {
                    sCachedProcessName = (String) processName;
                }
                return sCachedProcessName;
            }
        } catch (Throwable ignored) {
        }

        // 如果反射方式无法获取processName, 则根据进程id获取对应的进程名
        if (ctx != null) {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager == null) {
                // 放弃，后续可能可以通过readProcessNameFromProc获取
            } else {
                List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
                if (infos == null || infos.isEmpty()) {
                } else {
                    // Takes the first entry whose pid matches this process and returns its name
                    // without an empty check.
                    for (ActivityManager.RunningAppProcessInfo processInfo : infos) {
                        if (processInfo.pid == pid) {
                            sCachedProcessName = processInfo.processName;
                            return sCachedProcessName;
                        }
                    }
                }
            }
        }

        // Last resort; an empty read returns the existing cache, which may be null.
        String processName = readProcessNameFromProc();
        if (!TextUtils.isEmpty(processName)) {
            sCachedProcessName = processName;
        }
        return sCachedProcessName;
    }
}
