/*
 * Reads and writes single typed values in the private "share_app_data" preferences file, choosing
 * the typed getter or putter by the runtime class of the object passed in. getValue uses the
 * default value's class to pick the getter, so the default both fixes the type and is what comes
 * back when the key is absent. putValue writes by the value's class and finishes through
 * EditorApplier, which prefers the asynchronous apply() and falls back to a synchronous commit().
 */
package com.ss.fire.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @Description:App数据SP
 */
public class AppDataPrefs {

    /**
     * 根据key读取对应类型的value
     * @param context
     * @param key       存储节点名称
     * @param object    存储节点的默认值
     * @return          根据节点名称获取的数据
     */
    public static Object getValue(Context context , String key, Object object) {
        // Both methods open the same file name, so a value written by putValue is visible to
        // getValue under the same key.
        String name = "share_app_data";
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // Example: getValue(ctx, "count", 0) autoboxes 0 to Integer and reads with getInt, while
        // passing 0L reads with getLong instead. A default of any other type, or null, returns
        // null without reading the file.
        if (object instanceof String) {
            return sp.getString(key, (String) object);
        } else if (object instanceof Integer) {
            return sp.getInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            return sp.getFloat(key, (Float) object);
        } else if (object instanceof Long) {
            return sp.getLong(key, (Long) object);
        } else {
            return null;
        }
    }

    public static void putValue(Context context, String key, Object object) {
        String name = "share_app_data";
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();


        if (object instanceof String) {
            editor.putString(key, (String) object);

        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);

        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);

        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);

        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if(object != null){
            editor.putString(key, object.toString());
        }

        EditorApplier.applyOrCommit(editor);
    }



    public static class EditorApplier {
        /**
         * Looked up once when the class initializes; null means the Editor class has no public
         * apply() method.
         */
        public static final Method applyMethod = findApplyMethod();

        public static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        /**
         * A successful apply returns early, so commit() runs only when apply is absent or its
         * reflective call threw. Those reflection exceptions are swallowed so that the edit still
         * lands through commit().
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }
    }

}
