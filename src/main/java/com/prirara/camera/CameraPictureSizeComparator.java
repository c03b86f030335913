/*
 * Orders camera sizes from smallest width up, then by height when widths match; for example
 * 640x480 sorts before 640x720, and equal sizes compare as 0.
 */
package com.prirara.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * 按宽度从小到大排序，宽度相同时按高度
 */
class CameraPictureSizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        if (lhs.width != rhs.width) {
            return lhs.width < rhs.width ? -1 : 1;
        }
        return lhs.height < rhs.height ? -1 : (lhs.height == rhs.height ? 0 : 1);
    }
}
