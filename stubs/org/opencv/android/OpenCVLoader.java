// Stand-in for OpenCV's Android loader, which no package serves for a desktop JVM: loads the
// native library opencv_java from java.library.path.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
