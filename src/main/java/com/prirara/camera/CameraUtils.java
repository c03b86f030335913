/*
 * Static helpers for the camera code: event and flash constants, two ways to pick a preview size
 * from Camera.Parameters, and conversion of a tap into a focus rectangle in the camera's
 * -1000..1000 area space. Both size pickers first sort the supported preview sizes with
 * CameraPictureSizeComparator, so their fallbacks and tie-breaking depend on that order.
 */
package com.prirara.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Description:   相机显示工具类
 */

class CameraUtils {

    /**
     * 比例4：3
     */
    static final float  RATIO    =  4.f / 3.f;

    /**
     * 初始化相机事件
     */
    static final int    EVENT_INIT          = 0;
    /**
     * 切换相机事件
     */
    static final int    EVENT_SWITCH        = 1;
    /**
     * 聚焦事件
     */
    static final int    EVENT_FOCUS         = 2;

    /**
     * 分辨率切换
     */
    static final int    EVENT_RESOLUTION    = 3;

    /**
     * Same string as the Camera.Parameters flash-off mode.
     */
    static final String FLASH_MODE_OFF      = "off";
    /**
     * 闪光灯开始标志
     */
    static final int TURN_ON                = 0;
    /**
     * 闪关灯关闭标志
     */
    static final int TURN_OFF               = 1;

    /**
     * 聚焦区域边长
     */
    private static final int FOCUS_AREA_SIZE = 300;
    /**
     * 聚焦区域坐标的界限
     */
    private static final int FOCUS_AREA_BOUND = 1000;
    /**
     * 高度宽度比例
     */
    private static final int HEIGHT_RATIO   =   9;
    /**
     * 宽度比例
     */
    private static final int WIDTH_RATIO   =   16;

    /**
     * 获取匹配的预览大小
     * @param parameters
     * @param desireWidth
     * @param desireHeight
     * @return
     */
    static Camera.Size getDesiredPreviewSize(Camera.Parameters parameters, int desireWidth, int desireHeight, int screenWidth, int screenHeight) {
        if (parameters == null) {
            return null;
        }

        List<Camera.Size> optimalSizeList = parameters.getSupportedPreviewSizes();
        // Sorts the list returned by getSupportedPreviewSizes in place.
        Collections.sort(optimalSizeList,new CameraPictureSizeComparator());

        boolean         bMatch              = false;
        int             i = 0;
        for (; i < optimalSizeList.size(); i++) {
            Camera.Size size = optimalSizeList.get(i);
            if (size.width == desireWidth && size.height == desireHeight) {
                bMatch = true;
                break;
            }
        }

        Camera.Size size = null;
        if (bMatch) {
            size = optimalSizeList.get(i);
        } else {
            // 未找到时取第一个并改为默认分辨率
            size = optimalSizeList.get(0);
            // Without an exact match, the first sorted size object is reused with 640x480 written
            // into its fields, whatever its own dimensions were.
            size.width = 640;
            size.height = 480;
        }

        return size;
    }

    /**
     * 获取最合适的预览大小
     * @param parameters
     * @param desireWidth
     * @param desireHeight
     * @param screenWidth
     * @param screenHeight
     * @return
     */
    static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, int desireWidth, int desireHeight, int screenWidth, int screenHeight) {
        if (parameters == null) {
            return null;
        }

        Log.e("Camera", "Camera(2)||I have found the optimal resolution(viewWidth:"+ desireWidth +", viewHeight: "+ desireHeight +")." +
                "      (screenWidth:" + screenWidth + " ,screenHeight:" + screenHeight + ")");

        // 根据目标比例计算出分辨率的比例 取16:9
        int width = screenWidth * WIDTH_RATIO;
        int height = screenHeight * HEIGHT_RATIO;

        List<Camera.Size> optimalSizeList = parameters.getSupportedPreviewSizes();
        Collections.sort(optimalSizeList,new CameraPictureSizeComparator());

        int minValue = -1;
        int index = 0;

        int i = 0;
        for (; i < optimalSizeList.size(); i++) {
            Camera.Size size = optimalSizeList.get(i);

            // A supported 1920x1080 ends the scan and is returned directly; the other rules apply
            // only when it is absent.
            if ((size.width == 1920 && size.height == 1080)) {
                break;
            } else {
                /**
                 * 竖屏时取宽度最大的，否则取宽高比最接近的
                 */
                if (desireWidth < desireHeight) {
                    // Portrait requests keep the widest size; with "<=" a later entry of equal
                    // width replaces an earlier one.
                    if (minValue == -1) { // 取最大
                        minValue = size.width;
                        index = i;
                    } else if (minValue <= size.width) {
                        minValue = size.width;
                        index = i;
                    }
                } else { // 等比取最小的
                    // Cross-multiplied ratio error, for example 1280x720 against 960x540 gives
                    // |960*720 - 540*1280| = 0, and against 640x480 gives 153600; with ">=" ties
                    // go to the later entry.
                    int value = Math.abs(size.width*desireHeight - size.height*desireWidth);

                    if (minValue == -1) {
                        minValue = value;
                        index = i;
                    } else if (minValue >= value) {
                        minValue = value;
                        index = i;
                    }

                }
            }
        }

        // 未找到1920x1080时使用挑选出的预览大小
        if (i >= optimalSizeList.size()) {
            // The loop only reaches the end when 1920x1080 was not found, so the best candidate's
            // index is used.
            i = index;
        }

        Camera.Size size = optimalSizeList.get(i);
        Log.e("Camera", "Camera(2)||I have found the optimal resolution(width:" + size.width + ", height: " + size.height + ").");

        return size;
    }

    /**
     * 计算矩形，调用系统相机聚焦的方法
     * @param view 需要聚焦的view
     * @param left 沿view高度方向的坐标
     * @param top 沿view宽度方向的坐标
     * @param f 放大比例
     * @return 一个矩形，系统提供的聚焦矩形
     */
    static Rect calculateTapArea(View view, float left, float top, float f) {
        // The tap is mapped with axes swapped: left is mirrored against the view height and
        // becomes Y, and top becomes X. For a 1080x1920 view with left 480, top 540 and f 1, this
        // gives centre (0, 500) and rect (-150, 350, 150, 650).
        left = (float) view.getHeight() - left;
        int         areaSize = Float.valueOf((float) FOCUS_AREA_SIZE * f).intValue();
        int         centerX  = (int) (top / (float) view.getWidth() * 2000.0F - 1000.0F);
        int         centerY  = (int) (left / (float) view.getHeight() * 2000.0F - 1000.0F);

        int         half       = areaSize / 2;
        int         rectLeft   = clamp(centerX - half, -FOCUS_AREA_BOUND, FOCUS_AREA_BOUND);
        // Right and bottom start from the already clamped left and top, so a tap at the edge keeps
        // its size inward: centreX -1000 gives left -1000 and right -700.
        int         rectRight  = clamp(rectLeft + areaSize, -FOCUS_AREA_BOUND, FOCUS_AREA_BOUND);
        int         rectTop    = clamp(centerY - half, -FOCUS_AREA_BOUND, FOCUS_AREA_BOUND);
        int         rectBottom = clamp(areaSize + rectTop, -FOCUS_AREA_BOUND, FOCUS_AREA_BOUND);
        return new Rect(rectLeft, rectTop, rectRight, rectBottom);
    }

    private static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

}
