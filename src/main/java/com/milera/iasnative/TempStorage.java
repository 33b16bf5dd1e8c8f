/*
 * Static settings: sampleLevel starts at 1; tempDir is ias/temp/ under external storage, set at
 * class load with a trailing slash.
 */
package com.milera.iasnative;

import android.os.Environment;

public class TempStorage {
    public static int sampleLevel = 1;
    public static String tempDir = buildTempDirPath();

    private static String buildTempDirPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ias/temp/";
    }
}
