/*
 * Stand-in for the APICloud engine's path helpers (the host program, which can't be had):
 * widget:// paths point into the widget's folder; other paths are kept.
 */
package com.uzmap.pkg.uzkit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
    public static String makeRealPath(String path, String widgetPath) {
        if (path != null && path.startsWith("widget://")) {
            return "file://" + widgetPath + "/" + path.substring("widget://".length());
        }
        return path;
    }

    public static InputStream guessInputStream(String path) throws IOException {
        return new FileInputStream(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }
}
