/*
 * Orders OpenCV contours by enclosed area, largest first; areas are truncated to int, so 10.3 and
 * 10.9 compare as equal.
 */
package com.milera.iasnative.geometry;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class ContourAreaComparator implements Comparator<MatOfPoint> {
    @Override
    public int compare(MatOfPoint m1, MatOfPoint m2) {
        int area1 = (int) Imgproc.contourArea(m1);
        int area2 = (int) Imgproc.contourArea(m2);
        return area2 - area1;
    }
}
