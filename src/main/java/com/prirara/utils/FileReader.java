package com.prirara.utils;

import java.io.File;

public class FileReader {

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }
}
