/*
 * Provides static OpenCV helpers for finding a document's four-sided outline in an image and
 * straightening it. correctBySquare drives the main path: it turns the image grey and applies an
 * adaptive threshold, findFourCorners reduces large contours to quadrilaterals and picks one,
 * orderCorners puts its vertices in top-left, top-right, bottom-right, bottom-left order, and
 * perspectiveWarp maps them onto an output of the requested size. collectConnectedPixels grows a
 * rectangle one strip at a time through expandRect, which enlarges the caller's Rect and also
 * returns the newly added strip, so the Rect passed in is changed. Several helpers convert, blur
 * or resize the Mat they are given in place instead of returning a new one.
 */
package com.milera.iasnative.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 文档图像工具类
 */
public class DocumentImageUtils {
    /**
     * 计算两点间的距离
     */
    public static double distance(Point x, Point y) {
        // A null point on either side gives distance 0 instead of an exception.
        if (x == null || y == null) {
            return 0;
        }
        // Euclidean distance; for example (0,0) and (3,4) give sqrt(9+16) = 5.
        return Math.sqrt(Math.pow(x.x - y.x, 2) + Math.pow(x.y - y.y, 2));
    }

    /**
     * 过滤面积范围之外的contours
     *
     * @param src       原始轮廓
     * @param startArea 最小面积
     * @param endArea   最大面积
     * @return 面积在范围内的轮廓
     */
    public static List<MatOfPoint2f> filterContoursByArea(List<MatOfPoint> src, int startArea, int endArea) {
        List<MatOfPoint2f> ret = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            MatOfPoint contour = src.get(i);
            // The area is taken as an absolute value and both bounds are inclusive, so a contour
            // of exactly startArea or endArea is kept.
            double contourArea = Math.abs(Imgproc.contourArea(contour));
            if (contourArea <= endArea && contourArea >= startArea) {
                // Kept contours are copied into MatOfPoint2f form, the point type that
                // Imgproc.approxPolyDP takes in the callers.
                ret.add(toMatOfPoint2f(contour));
            }
        }
        return ret;
    }

    /**
     * 寻找正方形的四个顶点坐标。使用二值图像，面积范围为图像面积的20%到95%
     *
     * @param image   预处理后的图片
     * @return 4个顶点的坐标
     */
    public static List<Point> findFourCorners(Mat image) {
        // Milliseconds elapsed since this moment are printed to standard output after each stage.
        long start = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_LIST returns every contour without nesting, so nested outlines, such as both edges
        // of a thick frame, come back side by side.
        Imgproc.findContours(image, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        System.out.println("findContours:"+(System.currentTimeMillis()-start));
        int total = image.rows() * image.cols();
        // For a 1000x800 image the kept area range is 160000 to 760000.
        List<MatOfPoint2f> curves = filterContoursByArea(contours, (int) (total * 0.2), (int) (total * 0.95));
        System.out.println("contours "+contours.size());
        System.out.println("curves "+curves.size());
        System.out.println("wipeSmallContours:"+(System.currentTimeMillis()-start));
        //approxPolyDP函数多边形逼近，精度为图像宽度的20%
        for (MatOfPoint2f curve : curves) {
            // For a 1000-px-wide image the tolerance is 200 px, coarse enough that a roughly
            // rectangular outline can collapse to four vertices; each curve is overwritten with
            // its simplified form.
            Imgproc.approxPolyDP(curve,curve,image.cols()*0.20,true);
        }
        // The list is reused to hold only the simplified curves with exactly four vertices,
        // converted back to MatOfPoint for area measurement and sorting.
        contours.clear();
        for (MatOfPoint2f curve : curves) {
            Point[] points = curve.toArray();
            if (points.length == 4) {
                contours.add(new MatOfPoint(points));
            }
        }
        Collections.sort(contours, new ContourAreaComparator());
        // If no four-vertex curve survived, quad stays this empty MatOfPoint, the returned list is
        // empty and correctBySquare returns null.
        MatOfPoint quad = new MatOfPoint();
        // Picks the first quad whose next smaller neighbour is within 5% of its area, or the last
        // and smallest quad if no such pair exists.
        for (int i = 0; i < contours.size(); i++) {
            quad = contours.get(i);
            if(i==contours.size()-1){
                break;
            }
            MatOfPoint next=contours.get(i+1);
            int a1= (int) Imgproc.contourArea(quad);
            int a2= (int) Imgproc.contourArea(next);
            // Areas 1000, 800, 780: 1000-800=200 exceeds 50, so the loop moves on; 800-780=20 is
            // within 40, so 800 is chosen. Areas 1000, 500 end at the last entry and give 500.
            if(a1-a2<=a1*0.05){
                break;
            }
        }
        System.out.println("contourArea:"+(System.currentTimeMillis()-start));
        contours.clear();
        contours.add(quad);
        // The corners keep the order approxPolyDP produced; correctBySquare arranges them with
        // orderCorners before warping.
        List<Point> list = quad.toList();
        for (Point point : list) {
            System.out.println(point);
        }
        return list;

    }

    /**
     * 收集一定灰度阈值内的连续像素点
     *
     * @param image      二维图像数组，高度*宽度
     * @param startColor 颜色起始阈值
     * @param endColor   颜色终止阈值
     * @param rect       起始矩阵
     * @param maxWidth   扩大时的最大宽度限制
     * @param maxHeight  扩大时的最大高度限制
     * @param expendDis  矩阵扩大的步长
     * @return 收集到的像素点
     */
    public static List<Point> collectConnectedPixels(int[][] image, int startColor, int endColor, Rect rect, int maxWidth, int maxHeight, int expendDis) {
        List<Point> ret = new ArrayList<>();
        // A flag set to true means a pixel in range touched that side of the last scanned area, so
        // the region still has to grow in that direction.
        boolean leftClosed = false;
        boolean topClosed = false;
        boolean rightClosed = false;
        boolean bottomClosed = false;
        // image is indexed [row][column], so xSize is the column count read from the first row and
        // ySize is the row count.
        int xSize = image[0].length;
        int ySize = image.length;
        int diffLeft, diffTop, diffRight, diffBottom;
        //初始化矩阵
        Rect extendedRect = new Rect();
        // Direction 0 copies rect into extendedRect clipped to the image, so the first pass scans
        // the whole starting rectangle; the bounds below are half-open, with right and bottom
        // excluded.
        expandRect(rect, extendedRect, 0, expendDis, xSize, ySize);
        diffLeft = extendedRect.x;
        diffTop = extendedRect.y;
        diffRight = extendedRect.x + extendedRect.width;
        diffBottom = extendedRect.y + extendedRect.height;
        //初始扫描
        for (int xIndex = diffLeft; xIndex < diffRight; xIndex++) {
            for (int yIndex = diffTop; yIndex < diffBottom; yIndex++) {
                // Both thresholds are inclusive, so a pixel equal to startColor or endColor is
                // collected.
                if (image[yIndex][xIndex] >= startColor && image[yIndex][xIndex] <= endColor) {
                    if (!leftClosed && xIndex == diffLeft) {
                        leftClosed = true;
                    }
                    if (!topClosed && yIndex == diffTop) {
                        topClosed = true;
                    }
                    if (!rightClosed && xIndex == diffRight - 1) {
                        rightClosed = true;
                    }
                    if (!bottomClosed && yIndex == diffBottom - 1) {
                        bottomClosed = true;
                    }
                    ret.add(new Point(xIndex, yIndex));
                }
            }
        }
        //循环向边缘扩展扫描
        while (bottomClosed || leftClosed || rightClosed || topClosed) {
            if (topClosed) {
                topClosed = false;
                // rect is grown upward by expendDis and extendedRect receives only the new top
                // strip; rect is the caller's object and keeps its enlarged size after return.
                expandRect(rect, extendedRect, 1, expendDis, xSize, ySize);
                diffLeft = extendedRect.x;
                diffTop = extendedRect.y;
                diffRight = extendedRect.x + extendedRect.width;
                diffBottom = extendedRect.y + extendedRect.height;
                for (int xIndex = diffLeft; xIndex < diffRight; xIndex++) {
                    for (int yIndex = diffTop; yIndex < diffBottom; yIndex++) {
                        if (image[yIndex][xIndex] >= startColor && image[yIndex][xIndex] <= endColor) {
                            if (!leftClosed && xIndex == diffLeft) {
                                leftClosed = true;
                            }
                            // The top strip can re-arm top, left and right but not bottom, since
                            // its lowest row borders area already scanned.
                            if (!topClosed && yIndex == diffTop) {
                                topClosed = true;
                            }
                            if (!rightClosed && xIndex == diffRight - 1) {
                                rightClosed = true;
                            }
                            ret.add(new Point(xIndex, yIndex));
                        }
                    }
                }
                //矩阵最大高度限制
                if (rect.height >= maxHeight) {
                    bottomClosed = topClosed = false;
                }
            }
            if (bottomClosed) {
                bottomClosed = false;
                // The bottom strip starts just below rect; rect.y stays and only its height grows.
                expandRect(rect, extendedRect, 2, expendDis, xSize, ySize);
                diffLeft = extendedRect.x;
                diffTop = extendedRect.y;
                diffRight = extendedRect.x + extendedRect.width;
                diffBottom = extendedRect.y + extendedRect.height;
                for (int xIndex = diffLeft; xIndex < diffRight; xIndex++) {
                    for (int yIndex = diffTop; yIndex < diffBottom; yIndex++) {
                        if (image[yIndex][xIndex] >= startColor && image[yIndex][xIndex] <= endColor) {
                            if (!leftClosed && xIndex == diffLeft) {
                                leftClosed = true;
                            }
                            if (!rightClosed && xIndex == diffRight - 1) {
                                rightClosed = true;
                            }
                            if (!bottomClosed && yIndex == diffBottom - 1) {
                                bottomClosed = true;
                            }
                            ret.add(new Point(xIndex, yIndex));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    bottomClosed = topClosed = false;
                }
            }
            // Left and right strips span rect's full current height, including rows added above
            // and below, so the corners grown by earlier passes are covered too.
            if (leftClosed) {
                expandRect(rect, extendedRect, 3, expendDis, xSize, ySize);
                diffLeft = extendedRect.x;
                diffTop = extendedRect.y;
                diffRight = extendedRect.x + extendedRect.width;
                diffBottom = extendedRect.y + extendedRect.height;
                leftClosed = false;
                for (int xIndex = diffLeft; xIndex < diffRight; xIndex++) {
                    for (int yIndex = diffTop; yIndex < diffBottom; yIndex++) {
                        if (image[yIndex][xIndex] >= startColor && image[yIndex][xIndex] <= endColor) {
                            if (!leftClosed && xIndex == diffLeft) {
                                leftClosed = true;
                            }
                            if (!topClosed && yIndex == diffTop) {
                                topClosed = true;
                            }
                            if (!bottomClosed && yIndex == diffBottom - 1) {
                                bottomClosed = true;
                            }
                            ret.add(new Point(xIndex, yIndex));
                        }
                    }
                }
                // Works like the height limit, stopping growth on both the left and the right.
                if (rect.width >= maxWidth) {
                    rightClosed = leftClosed = false;
                }
            }
            if (rightClosed) {
                expandRect(rect, extendedRect, 4, expendDis, xSize, ySize);
                diffLeft = extendedRect.x;
                diffTop = extendedRect.y;
                diffRight = extendedRect.x + extendedRect.width;
                diffBottom = extendedRect.y + extendedRect.height;
                rightClosed = false;
                for (int xIndex = diffLeft; xIndex < diffRight; xIndex++) {
                    for (int yIndex = diffTop; yIndex < diffBottom; yIndex++) {
                        if (image[yIndex][xIndex] >= startColor && image[yIndex][xIndex] <= endColor) {
                            if (!topClosed && yIndex == diffTop) {
                                topClosed = true;
                            }
                            if (!rightClosed && xIndex == diffRight - 1) {
                                rightClosed = true;
                            }
                            if (!bottomClosed && yIndex == diffBottom - 1) {
                                bottomClosed = true;
                            }
                            ret.add(new Point(xIndex, yIndex));
                        }
                    }
                }

                if (rect.width >= maxWidth) {
                    rightClosed = leftClosed = false;
                }
            }

        }
        // Points are (column, row) pairs in scan order, column by column within each strip.
        return ret;
    }

    /**
     * 收集一定灰度阈值内的连续像素点
     *
     * @param image     二维图像数组，高度*宽度
     * @param color     颜色阈值
     * @param rect      起始矩阵
     * @param maxWidth  扩大时的最大宽度限制
     * @param maxHeight 扩大时的最大高度限制
     * @param expendDis 矩阵扩大的步长
     * @return 收集到的像素点
     */
    public static List<Point> collectConnectedPixels(int[][] image, int color, Rect rect, int maxWidth, int maxHeight, int expendDis) {
        // Passing color as both bounds keeps only pixels exactly equal to it.
        return collectConnectedPixels(image, color, color, rect, maxWidth, maxHeight, expendDis);
    }


    /**
     * 内容旋转
     *
     * @param angle 顺时针旋转角度
     */
    public static Mat rotateImage(Mat src, double angle) {
        // When no rotation is done, the same src object is returned, not a copy.
        Mat ret = src;
        if (angle % 360 != 0) {
            Mat outputImage;
            Size size;
            double srcWidth = src.width();
            double srcHeight = src.height();
            // Only exact 90, 180 and 270 are handled; any other angle, such as 450 or -90, returns
            // src unchanged.
            if (angle == 90 || angle == 270) {
                // A quarter turn swaps the dimensions: Size takes width then height, so a 200x100
                // source gives a 100-wide, 200-high output.
                size = new Size(src.height(), src.width());
            } else if (angle == 180) {
                size = new Size(src.width(), src.height());
            } else {
                return ret;
            }
            Mat srcPoint = new Mat(4, 1, CvType.CV_32FC2);   //原图中矩形的定点坐标
            Mat dstPoint = new Mat(4, 1, CvType.CV_32FC2);   //目标图像中矩形的定点坐标
            // warpPerspective gives its output the source's type, so this zeroed Mat serves mainly
            // to supply the output size.
            outputImage = Mat.zeros(size, CvType.CV_32FC2);
            //存储原图四点坐标，顺时针旋转即 左上、右上、右下、左下
            srcPoint.put(0, 0, 0, 0, srcWidth, 0, srcWidth, srcHeight, 0, srcHeight);  //左前 右前 右后 左后
            double outWidth = size.width, outHeight = size.height;
            //给定输出图像四点坐标（原图上四点投影的坐标）
            if (angle == 90) {
                // Clockwise 90: top-left goes to the output's top-right (outWidth,0), top-right to
                // bottom-right, and so on around the rectangle.
                dstPoint.put(0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight, 0, 0);

            } else if (angle == 180) {
                // 180 sends each corner to the diagonally opposite one.
                dstPoint.put(0, 0, outWidth, outHeight, 0, outHeight, 0, 0, outWidth, 0);
            } else if (angle == 270) {
                // 270 clockwise: top-left lands at bottom-left (0,outHeight), the same as a
                // quarter turn anticlockwise.
                dstPoint.put(0, 0, 0, outHeight, 0, 0, outWidth, 0, outWidth, outHeight);
            }
            Mat trans_mat = Imgproc.getPerspectiveTransform(srcPoint, dstPoint);  //生成透视变换矩阵
            //透视投影变换，使用透视矩阵，原图像根据投影变换的图存储到输出图像中
            Imgproc.warpPerspective(src, outputImage, trans_mat, outputImage.size());
            ret = outputImage;
        }
        return ret;
    }


    /**
     * 裁剪图片
     *
     * @param x      裁剪起始x值
     * @param y      裁剪起始y值
     * @param width  裁剪区域宽度
     * @param height 裁剪区域高度
     * @return 裁剪结果
     */
    public static Mat cropImage(Mat src, int x, int y, int width, int height) {
        // A request covering the whole image returns src itself; any other request returns a
        // separate copy of the region.
        Mat ret = src;
        if (x != 0 || y != 0 || width != src.width() || height != src.height()) {
            // Bounds are checked before a negative x or y is raised to 0; for a 100x50 image, x 10
            // with width 90 passes and width 91 throws.
            if (x + width > src.width()) {
                throw new IllegalArgumentException("x + width must be <= src.width()");
            } else if (y + height > src.height()) {
                throw new IllegalArgumentException("y + height must be <= src.height()");
            } else {
                x = x < 0 ? 0 : x;
                y = y < 0 ? 0 : y;
                Rect region = new Rect(x, y, width, height);
                // new Mat(src, region) shares src's pixels, so clone() is what makes the result
                // independent of src.
                ret = new Mat(src, region).clone();
            }
        }
        return ret;
    }

    /**
     * 透视变换矫正图片
     *
     * @param src        原始图片
     * @param vertexList 四个顶点的坐标
     * @return 变换后的结果
     */
    public static Mat perspectiveWarp(Mat src, List<Point> vertexList, Size size) {
        Mat srcPoint = new Mat(4, 1, CvType.CV_32FC2);   //原图中矩形的定点坐标
        Mat dstPoint = new Mat(4, 1, CvType.CV_32FC2);   //目标图像中矩形的定点坐标
        Mat outputImage = Mat.zeros(size, CvType.CV_32FC2);
        // vertexList needs four points in top-left, top-right, bottom-right, bottom-left order, as
        // orderCorners produces.
        double outWidth = size.width;
        double outHeight = size.height;
        //给定输入图像中四点坐标
        srcPoint.put(0, 0, vertexList.get(0).x, vertexList.get(0).y, vertexList.get(1).x, vertexList.get(1).y, vertexList.get(2).x, vertexList.get(2).y, vertexList.get(3).x, vertexList.get(3).y);
        //给定输出图像四点坐标（原图上四点投影的坐标）
        //p0-----p1
        //|       |
        //p3-----p2
        if (isWideQuad(vertexList)) {
            dstPoint.put(0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight, 0, 0);
        } else {
            // Otherwise each corner maps straight to the matching output corner.
            dstPoint.put(0, 0, 0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight);
        }
        Mat trans_mat = Imgproc.getPerspectiveTransform(srcPoint, dstPoint);  //生成透视变换矩阵
        //透视投影变换，使用透视矩阵，原图像根据投影变换的图存储到输出图像中
        Imgproc.warpPerspective(src, outputImage, trans_mat, outputImage.size());
        return outputImage;
    }

    /**
     * 裁剪图片
     *
     * @param src    输入图片
     * @param square 裁剪区域，null直接返回原图
     * @return 裁剪结果
     */
    public static Mat cropToRect(Mat src, Rect square) {
        // A null rect, or one equal to the whole image, returns src itself; any other rect returns
        // a cloned copy of that region.
        Mat ret = src;
        if (square != null) {
            if (square.x != 0 || square.y != 0
                    || square.width != src.width() || square.height != src.height()) {
                ret = new Mat(src, square).clone();
            }
        }
        return ret;
    }

    /**
     * Returns the warped image at size, or null when no four-corner outline is found. A colour
     * image is converted to grey in place, so the caller's Mat changes and the warped result is
     * grey.
     */
    public static Mat correctBySquare(Mat image,Size size) {
        System.out.println("correctionBySquare-----");
        long t = System.currentTimeMillis();
        Mat outMat;
        Mat threshold = new Mat();
        if(image.channels() != 1) {
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2GRAY, 1);
        }
        System.out.println("cvtColor:"+(System.currentTimeMillis()-t));
        // A pixel becomes 255 when it exceeds the mean of its 55x55 neighbourhood minus 14, else
        // 0; the binary result is used only for the contour search, while the grey image is what
        // gets warped.
        Imgproc.adaptiveThreshold(image, threshold, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C , Imgproc.THRESH_BINARY, 55, 14);
        System.out.println("预处理:"+(System.currentTimeMillis()-t));
        List<Point> points = findFourCorners(threshold);
        System.out.println("findFourCorners:"+(System.currentTimeMillis()-t));
        // findFourCorners returns either four points or an empty list, so this size test is what
        // separates success from failure.
        if (points.size() == 4) {
            List<Point> pointList = orderCorners(points);
            outMat = perspectiveWarp(image, pointList,size);
            System.out.println("warpPerspective:"+(System.currentTimeMillis()-t));
            System.out.println("校正耗时:" + (System.currentTimeMillis() - t));
        } else {
            outMat = null;
        }
        return outMat;
    }

    /**
     * Copies the contour's points into a new MatOfPoint2f, leaving the source contour as it is.
     */
    public static MatOfPoint2f toMatOfPoint2f(MatOfPoint matOfPoint) {
        Point[] points = matOfPoint.toArray();
        return new MatOfPoint2f(points);
    }


    /**
     * 寻找正方形的轮廓，并根据面积进行过滤。
     *
     * @param image   预处理后的二值图像
     * @param minArea 轮廓面积的下限
     * @param maxArea 轮廓面积的上限
     * @return 最终筛选的轮廓，没有满足条件的轮廓时返回null
     */
    public static MatOfPoint findSquareContour(Mat image, int minArea, int maxArea) {
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(image, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        int total = image.rows() * image.cols();
        // This image-relative 20%–85% filter applies first; minArea and maxArea narrow the result
        // further after simplification.
        List<MatOfPoint2f> curves = filterContoursByArea(contours, (int) (total * 0.2), (int) (total * 0.85));
        //approxPolyDP函数多边形逼近
        for (MatOfPoint2f curve : curves) {
            // A 2-pixel tolerance removes only near-collinear points, and the vertex count is not
            // checked afterwards, so the returned polygon may have any number of corners.
            Imgproc.approxPolyDP(curve, curve, 2, true);
        }
        contours.clear();
        for (MatOfPoint2f curve : curves) {
            Point[] points = curve.toArray();
            contours.add(new MatOfPoint(points));
        }

        Collections.sort(contours, new ContourAreaComparator());
        int size;
        MatOfPoint ret;
        // With the largest first, the first contour whose int area lies in [minArea, maxArea] is
        // the largest one that qualifies; null comes back when none does.
        for (int i = 0; i < contours.size(); i++) {
            ret = contours.get(i);
            size = (int) Imgproc.contourArea(ret);
            if (size >= minArea && size <= maxArea) {
                return ret;
            }
        }
        return null;
    }

    /**
     * 寻找质心
     */
    public static Point centroid(List<Point> pos) {
        // Null or empty input gives (0,0). Otherwise the mean is rounded up: (1,1) and (2,4)
        // average to (1.5,2.5) and give (2,3).
        Point ret = new Point(0, 0);
        if (pos != null && pos.size() > 0) {
            for (Point p : pos) {
                ret.x += p.x;
                ret.y += p.y;
            }
            ret.x /= pos.size();
            ret.y /= pos.size();
            ret.x = Math.ceil(ret.x);
            ret.y = Math.ceil(ret.y);
        }
        return ret;
    }

    /**
     * 在二值图像中自起始点向下寻找边界点。遇到非0像素时尝试移到左右相邻的0像素，
     * 连续2次无法移动时停止
     *
     * @param image 二值图像
     * @param x     搜索起始X
     * @param y     搜索起始Y
     * @return 满足条件的边界点
     */
    public static Point findEdgePoint(int[][] image, int x, int y) {
        int width = image[0].length;
        int height = image.length;
        int yIndex = y;
        int neighbour = 0;
        // yIndex holds the row just checked after each step, so a walk that reaches the bottom
        // without stopping returns the last row, height-1.
        for (; y < height; yIndex = y, y++) {
            // On a nonzero pixel the walk steps one column sideways, trying left first, onto a
            // zero pixel and continues on the next row from there; the current row is not checked
            // again at the new x.
            if (image[y][x] != 0) {
                //检测左右像素
                if (x - 1 >= 0 && image[y][x - 1] == 0) {
                    x = x - 1;
                    neighbour = 0;
                } else if (x + 1 < width && image[y][x + 1] == 0) {
                    x = x + 1;
                    neighbour = 0;
                } else {
                    // neighbour counts consecutive blocked rows and resets on any sidestep or zero
                    // pixel. Rows 7 and 8 blocked return (x, 8); blocked at 7, clear at 8 and
                    // blocked at 9 keeps walking.
                    neighbour++;
                    if (neighbour > 1) {
                        yIndex = y;
                        break;
                    }

                }
            } else {
                neighbour = 0;
            }
        }
        // If y starts at or past height, the loop does not run and the start point comes back
        // unchanged.
        return new Point(x, yIndex);
    }

    /**
     * 模糊图片
     *
     * @param src        输入图片
     * @param blurRadius 模糊半径
     */
    public static void blurImage(Mat src, int blurRadius) {
        // Colour input is converted in place to one-channel grey, so src changes its type as well
        // as its content.
        if(src.channels() != 1) {
            convertColor(src, src, 1);
        }
        //均值模糊
        Imgproc.blur(src, src, new Size(blurRadius, blurRadius));
    }

    /**
     * 转换为灰度图片
     *
     * @param src 输入图片
     * @param dst 输出图片
     * @param d   输出图片的通道数
     */
    public static void convertColor(Mat src, Mat dst, int d) {
        // src and dst may be the same Mat, which is how blurImage converts in place.
        Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, d);
    }

    /**
     * 扩大矩阵
     *
     * @param src       原始矩阵
     * @param dst       用来存放扩大后的矩阵
     * @param direction 扩大的方向，0-4 分别是中心/上/下/左/右
     * @param expendDis 扩大的量
     * @param xMax      x的上限值，防止x越界
     * @param yMax      y的上限值，防止y越界
     */
    public static void expandRect(Rect src, Rect dst, int direction, int expendDis, int xMax, int yMax) {
        //中间
        if (direction == 0) {
            // Direction 0 only copies src into dst; src itself is not changed.
            dst.x = src.x;
            dst.y = src.y;
            dst.width = src.width;
            dst.height = src.height;
        }
        //上
        else if (direction == 1) {
            // Each growing direction writes only the new strip to dst and enlarges src to include
            // it; src at y 10, height 20 with expendDis 5 going up gives dst y 5, height 5 and src
            // y 5, height 25.
            dst.x = src.x;
            dst.y = src.y - expendDis;
            dst.height = expendDis;
            dst.width = src.width;
            src.y = src.y - expendDis;
            src.height += expendDis;
        }
        //下
        else if (direction == 2) {
            dst.x = src.x;
            // Down and right keep src's origin and only lengthen it; the strip starts at the old
            // far edge.
            dst.y = src.y + src.height;
            dst.height = expendDis;
            dst.width = src.width;
            src.height += expendDis;
        }
        //左
        else if (direction == 3) {
            dst.x = src.x - expendDis;
            dst.y = src.y;
            dst.height = src.height;
            dst.width = expendDis;
            src.x = src.x - expendDis;
            src.width += expendDis;
        }
        //右
        else if (direction == 4) {
            dst.x = src.x + src.width;
            dst.y = src.y;
            dst.height = src.height;
            dst.width = expendDis;
            src.width += expendDis;
        }
        // Only dst is clipped to the image; src can extend past the edges or below 0. The part of
        // the strip outside the image is cut off, so no pixel is scanned twice: x -2 and width 3
        // give x 0 and width 1.
        if (dst.x < 0) {
            // A strip wholly left of the image ends up with zero or negative width, so scans over
            // it do no iterations: x -5 and width 3 give width -2.
            dst.width += dst.x;
        }
        if (dst.y < 0) {
            dst.height += dst.y;
        }
        // x is held to the range 0 to xMax, not xMax-1, so a strip starting right of the image
        // gets width 0 below: x 100 with xMax 100 gives width 0.
        dst.x = Math.min(dst.x, xMax);
        dst.x = Math.max(dst.x, 0);
        dst.y = Math.min(dst.y, yMax);
        dst.y = Math.max(dst.y, 0);
        // Width is trimmed so the strip ends at the last column, xMax-1. For example, xMax 100,
        // x 97 and width 5 give width 3.
        if (dst.x + dst.width > xMax) {
            dst.width = xMax - dst.x;
        }
        if (dst.y + dst.height > yMax) {
            dst.height = yMax - dst.y;
        }
    }

    /**
     * 按照左上、右上、右下、左下的规则排列四个坐标点
     *
     * @param vertexList 未排序的顶点坐标
     * @return 排序后的的顶点坐标
     */
    public static List<Point> orderCorners(List<Point> vertexList) {
        // Null, or a list with anything other than four points, is returned as is, the same list
        // object.
        List<Point> ret = vertexList;
        if (vertexList != null && vertexList.size() == 4) {
            ret = new ArrayList<>();
            // The two points with the smallest y are the top ones. The centroid row is no divide: in
            // perspective, one far-lower bottom corner can leave three points above it.
            List<Point> byHeight = new ArrayList<>(vertexList);
            // List.sort is stable, so points with equal y keep their input order.
            byHeight.sort(Comparator.comparingDouble(point -> point.y));
            List<Point> upPoint = new ArrayList<>();
            List<Point> downPoint = new ArrayList<>();
            // Example: (10,10), (200,20), (15,300), (210,290) split into the top pair (10,10),
            // (200,20) and the bottom pair (210,290), (15,300).
            for (int i = 0; i < byHeight.size(); i++) {
                Point point = byHeight.get(i);
                if (i < 2) {
                    upPoint.add(point);
                } else {
                    downPoint.add(point);
                }
            }
            //左上
            Point p0 = upPoint.get(0).x > upPoint.get(1).x ? upPoint.get(1) : upPoint.get(0);
            //右上
            Point p1 = upPoint.get(0).x > upPoint.get(1).x ? upPoint.get(0) : upPoint.get(1);
            //左下
            Point p2 = downPoint.get(0).x > downPoint.get(1).x ? downPoint.get(1) : downPoint.get(0);
            //右下
            Point p3 = downPoint.get(0).x > downPoint.get(1).x ? downPoint.get(0) : downPoint.get(1);
            // The list reads p0, p1, p3, p2, which is top-left, top-right, bottom-right,
            // bottom-left; in each pair the smaller x goes left, and on equal x the earlier sorted
            // point goes left, so the two never coincide.
            ret.add(p0);
            ret.add(p1);
            ret.add(p3);
            ret.add(p2);
        }
        return ret;
    }


    /**
     * 调整图片大小
     *
     * @param rate 缩放比例
     */
    public static Mat resizeImage(Mat src, double rate) {
        // Scales src in place and returns the same object; null passes through. A rate of 0.5 on a
        // 1000x800 image asks for 500x400.
        if (src != null) {
            Imgproc.resize(src, src, new Size(src.width() * rate, src.height() * rate));
        }
        return src;
    }

    /**
     * 自适应二值化
     *
     * @param src       原始图片
     * @param dst       目标图片
     * @param blockSize 窗口大小 建议使用奇数
     */
    public static void adaptiveThresholdImage(Mat src, Mat dst, int blockSize) {
        // Colour input is converted into dst and thresholded there, leaving src untouched; grey
        // input is thresholded straight into dst. The offset 8 is subtracted from each block mean,
        // and OpenCV requires blockSize to be odd and above 1.
        if (src.channels() != 1) {
            convertColor(src, dst, 1);
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, 8);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, 8);
        }
    }
    /**
     * Expects points in top-left, top-right, bottom-right, bottom-left order and compares the top
     * edge with the left edge, with equal lengths counting as not wide; top-left (0,0), top-right
     * (300,0) and bottom-left (0,200) give 300 > 200, so the result is true.
     */
    public static boolean isWideQuad(List<Point> points){
        return DocumentImageUtils.distance(points.get(0),points.get(1))>DocumentImageUtils.distance(points.get(0),points.get(3));
    }
}
