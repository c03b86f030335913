package com.prirara.camera;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;
import com.prirara.filter.SNImageFilter;
import com.prirara.filter.TiImageFilter;
import com.prirara.live.LivePublisher;
import com.prirara.utils.ImageParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Overlay and filter requests go from LivePublisher through the camera view and renderer
 * to GLDrawer2D's thread, which records them for drawing and answers through LivePublisher's
 * events. No GL runs here, so nothing is drawn: the test calls the renderer's surface setup, which
 * the GL thread runs first, and the beauty filter that the first drawn frame makes is set by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Test(timeout = 30000)
    public void overlaysAndFiltersReachTheDrawer() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        LivePublisher publisher = new LivePublisher();
        // as the live room does: the overlay is added once the camera is open
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, b -> {
            if (b.getInt("event") == LivePublisher.EVENT_INIT_PUBLISH_RESULT) {
                publisher.addImageToSurface("logo", 10, 20, true);
                publisher.updateImage("logo", bmp);
            }
            events.add(b);
        }));
        CameraRender render = ((CameraGLSurfaceView) publisher.getSurfaceView()).getRenderer();
        render.onSurfaceChanged(null, 640, 480);
        GLDrawer2D drawer = getField(render, "mDrawer");
        ArrayMap<String, ImageParams> screen = getField(drawer, "mImageParams2Screen");

        assertEquals(0, next(events, LivePublisher.EVENT_ADD_IMAGE).getInt("arg1"));
        assertEquals(0, next(events, LivePublisher.EVENT_UPDATE_IMAGE).getInt("arg1"));
        assertEquals(20, screen.get("logo").mYOffset);
        assertSame(bmp, screen.get("logo").bmp);
        publisher.addImageToSurface("logo", 10, 20, true);
        assertEquals(101, next(events, LivePublisher.EVENT_ADD_IMAGE).getInt("arg1"));
        publisher.removeImage("logo");
        next(events, LivePublisher.EVENT_REMOVE_IMAGE);
        assertFalse(screen.containsKey("logo"));

        publisher.setImageFilter("fx", "soft", "/res/fx");
        assertEquals(0, next(events, LivePublisher.EVENT_UPDATE_FILTER).getInt("arg1"));
        ArrayMap<String, SNImageFilter> filters = getField(drawer, "mImageFilters");
        assertTrue(filters.containsKey("fx"));

        // The beauty filter is made by the first drawn frame; this one records what reaches it.
        final StringBuilder log = new StringBuilder();
        setField(drawer, "mTiImageFilter", new TiImageFilter() {
            public void setParam(int key, int value) { log.append(" param ").append(key).append('=').append(value); }
            public void setTiEnable(boolean on) { log.append(" ti ").append(on); }
            public void setTiBeautyEnable(boolean on) { log.append(" beauty ").append(on); }
            public void setTiFaceTrimEnable(boolean on) { log.append(" trim ").append(on); }
        });
        filters.put("fx", new SNImageFilter() {
            public void setParam(ArrayList<PluAdjusterVisitor> adjusters) { log.append(" fx ").append(adjusters.size()); }
        });
        publisher.setTiEnable(true);
        publisher.setTiBeautyEnable(false);
        publisher.setTiFaceTrimEnable(true);
        publisher.setParam(3, 70);
        ArrayList<PluAdjusterVisitor> adjusters = new ArrayList<>();
        adjusters.add(new PluAdjusterVisitor());
        publisher.setParam("fx", adjusters);
        assertEquals(" ti true beauty false trim true param 3=70 fx 1", log.toString());
        publisher.release();
    }
}
