package com.prirara.utils;

import android.graphics.Bitmap;

/**
 * 水印图片及其位置
 */
public class ImageParams {
    public int mXOffset;
    public int mYOffset;
    public Bitmap bmp;
}
