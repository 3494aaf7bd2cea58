package app.listener;

import android.graphics.Bitmap;

/**
 * 引擎内部使用的图形接口。
 *
 * 封装一个 Bitmap，提供尺寸查询。
 * 引擎通过 EngineCallback.createBitmapBuffer 或 EngineCallback.loadBitmap 获得实例。
 */
public interface BitmapInfo {

    /**
     * 获取底层 Bitmap
     */
    Bitmap getBitmap();

    /** 图形宽度（像素） */
    int getWidth();

    /** 图形高度（像素） */
    int getHeight();
}
