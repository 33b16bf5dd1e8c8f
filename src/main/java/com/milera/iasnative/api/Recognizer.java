/*
 * Contract for loading, saving and gray-converting OpenCV Mats and decoding a QR code from them
 * into a ZXing Result.
 */
package com.milera.iasnative.api;

import java.io.File;

import org.opencv.core.Mat;

public interface Recognizer {
    public com.google.zxing.Result recognize(Mat mat, int mode);
    public Mat loadMat(String filename, int reqWidth, int reqHeight);
    public boolean saveMat(Mat mat, File file);
    public int [][]toGrayMatrix(Mat mat);
}
