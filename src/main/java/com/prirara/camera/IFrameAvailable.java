/*
 * Lets an implementer attach its frame-available listener to the given SurfaceTexture.
 */
package com.prirara.camera;

import android.graphics.SurfaceTexture;

interface IFrameAvailable {
    void setOnFrameAvailableListener(SurfaceTexture surface);
}
