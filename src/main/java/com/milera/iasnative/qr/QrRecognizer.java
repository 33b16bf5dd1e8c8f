/*
 * Finds and decodes a QR code on a scanned page image. loadMat decodes a file downsampled toward a
 * requested box into a Mat; recognize crops candidate regions (a top-left strip, a top-right
 * quarter and a bottom-left strip), turns each into an ARGB bitmap and passes its pixels to
 * ZXing's QRCodeReader, returning the first decoded Result or null. Mode 1 tries the top regions
 * before the bottom one, other modes the reverse. In the top scan, the order of the two top
 * regions depends on which bottom 30x30 corner shows more connected marks.
 */
package com.milera.iasnative.qr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.milera.iasnative.api.Recognizer;
import com.milera.iasnative.geometry.DocumentImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class QrRecognizer implements Recognizer {

    // Largest exponent e with base^e <= value, or 0 if none is found below 100.
    public static int integerLog(int base, int value) {
        // Example: integerLog(2, 5) sees 1, 2, 4, then 8 > 5 and returns 2. For a value below 1
        // the first power, 1, already exceeds it, so the result is -1.
        for (int i = 0; i < 100; i++) {
            double m = Math.pow(base, i);
            if (m == value) {
                return i;
            }
            if (m > value) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * pixels holds packed ARGB ints, row-major, width*height long; returns null when no QR code is
     * found or its data fails format or checksum checks.
     */
    public static Result decodeQr(int width, int height, int[]pixels) {
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        // HybridBinarizer picks black/white thresholds locally per block, which copes with uneven
        // lighting on photographed pages.
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result result = null;
        try {
            result = reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names ending in ".png" get lossless PNG, all others JPEG at quality 85. False on null input,
     * an I/O failure or an image that the encoder could not write.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        boolean saveState = false;
        if (bitmap == null || file == null) {
            return false;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean compressed;
            if (file.getName().endsWith(".png")) {
                compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            // The stream is closed here and again in finally; saveState becomes true only when
            // this point is reached and the encoder succeeded.
            out.flush();
            out.close();
            saveState = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saveState;
    }

    /**
     * Fits the source size into the destination box keeping aspect ratio; a non-positive side is
     * derived from the other, and both non-positive keeps the source size. Example: 4000x3000 into
     * 1000x1000 has ratio 1.33 > 1, so height = 1000*3000/4000 = 750, giving 1000x750.
     */
    public static int[] computeScaledSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] size = {dstWidth, dstHeight};
        if (dstWidth <= 0 && dstHeight <= 0) {
            size[0] = srcWidth;
            size[1] = srcHeight;
        } else if (dstWidth > 0 && dstHeight <= 0) {
            size[1] = (dstWidth * srcHeight) / srcWidth;
            size[0] = dstWidth;
        } else if (dstWidth <= 0 && dstHeight > 0) {
            size[0] = (dstHeight * srcWidth) / srcHeight;
            size[1] = dstHeight;
        } else {
            double dstRatio = (double) dstWidth / (double) dstHeight;
            double srcRatio = (double) srcWidth / (double) srcHeight;
            if (srcRatio > dstRatio) {
                size[1] = (dstWidth * srcHeight) / srcWidth;
                size[0] = dstWidth;
            } else if (srcRatio < dstRatio) {
                size[0] = (dstHeight * srcWidth) / srcHeight;
                size[1] = dstHeight;
            }
        }
        return size;
    }

    /**
     * Integer quotient along the side that limits the fit. Example: 4000x3000 into 1000x1000 has
     * 1.33 > 1, so 4000/1000 = 4.
     */
    public static int computeSampleSize(int srcWidth, int srcHeight, int dstWith, int dstHeight) {
        if ((float) srcWidth / srcHeight > (float) dstWith / dstHeight) {
            return srcWidth / dstWith;
        } else {
            return srcHeight / dstHeight;
        }
    }

    /**
     * Decodes the file downsampled toward a box, then scales it to the aspect-preserving fit;
     * returns null when the file's size cannot be read.
     */
    public static Bitmap loadScaledBitmap(String fileName, int width, int height) {
        Bitmap bm = null;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // Bounds-only decode fills outWidth and outHeight without allocating pixels and returns no
        // bitmap.
        newOpts.inJustDecodeBounds = true;
        bm = BitmapFactory.decodeFile(fileName, newOpts);
        newOpts.inJustDecodeBounds = false;
        if (newOpts.outWidth <= 0 || newOpts.outHeight <= 0) {
            return null;
        }
        // With the swap and the argument order below, the box is (width, height) as given for a
        // portrait or square image and (height, width) for a landscape one.
        if (newOpts.outWidth <= newOpts.outHeight) {
            int m = height;
            height = width;
            width = m;
        }
        int[] scaledSize = computeScaledSize(newOpts.outWidth, newOpts.outHeight, height, width);
        newOpts.inSampleSize = computeSampleSize(newOpts.outWidth, newOpts.outHeight, height, width);
        // Rounds the sample size down to a power of two, e.g. 6 becomes 4.
        double sampleSize = Math.pow(2, integerLog(2, newOpts.inSampleSize));
        System.out.println("pre sampleSize=" + sampleSize);
        // Decoded image would exceed 4M pixels: sample down one more power of two.
        if (((double) newOpts.outWidth / sampleSize) * ((double) newOpts.outHeight / sampleSize) > 4096.0 * 1024) {
            newOpts.inSampleSize = (int) (2.0 * sampleSize);
        }
        System.out.println("decodeFile " + newOpts.outWidth + "," + newOpts.outHeight);
        try {
            bm = BitmapFactory.decodeFile(fileName, newOpts);
        } catch (OutOfMemoryError error) {
            System.out.println("内存爆了");
            // bm still holds the bounds-only decode result, so this returns no bitmap.
            return bm;
        }
        System.out.println("getScaledBitmap " + scaledSize[0] + "," + scaledSize[1]);
        // A bitmap whose width is at most the box width or whose height is at most the box height
        // is returned without further scaling.
        if (bm.getWidth() <= height || bm.getHeight() <= width) {
            System.out.println("un scale");
            return bm;
        }
        return Bitmap.createScaledBitmap(bm, scaledSize[0], scaledSize[1], true);
    }

    /**
     * The bitmap is created with the Mat's own size, as matToBitmap requires, before its pixels go
     * to decodeQr.
     */
    public static Result decodeMat(Mat mat) {
        if (mat == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decodeQr(width, height, pixels);
    }

    @Override
    public Result recognize(Mat mat, int mode) {
        // Mode 1 tries the top regions first, then the bottom-left strip; any other mode tries the
        // bottom first.
        Result result = null;
        if (mode == 1) {
            result = scanTopCorners(mat);
            if (result == null) {
                result = scanBottomCorner(mat);
            }
        } else {
            result = scanBottomCorner(mat);
            if (result == null) {
                result = scanTopCorners(mat);
            }
        }
        return result;
    }

    @Override
    public Mat loadMat(String filename, int reqWidth, int reqHeight) {
        Bitmap bitmap = loadScaledBitmap(filename, reqWidth, reqHeight);
        if (bitmap == null) {
            return null;
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    @Override
    public boolean saveMat(Mat mat, File file) {
        Bitmap tmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, tmp);
        return saveBitmap(tmp, file);
    }

    @Override
    public int[][] toGrayMatrix(Mat mat) {
        Bitmap tmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, tmp);
        final int width = tmp.getWidth();
        final int height = tmp.getHeight();
        int[] pixels = new int[width * height];
        int[][] buff = new int[height][width];
        tmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // Luminance: 0.11 B + 0.3 R + 0.59 G
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                buff[i][j] = (int) ((float) (pixels[width * i + j] & 0xFF) * 0.11 +
                        ((float) ((pixels[width * i + j] & 0xFF0000) >> 16) * 0.3 +
                        (float) ((pixels[width * i + j] & 0xFF00) >> 8) * 0.59));
            }
        }
        return buff;
    }

    /**
     * Regions are the top-right quarter (right 25% of width, top 25% of height), passed through
     * resizeImage with factor 2.0, and the top-left strip (left 60%, top 20%). For 1000x1400 these
     * are 250x350 at x=750 and 600x280 at the origin. When the left bottom corner has more marks,
     * the top-right region is tried first.
     */
    public Result scanTopCorners(Mat mat) {
        Result result = null;
        if (hasLeftMarkerDarker(mat)) {
            System.out.println("A3");
            System.out.println(mat.width() + "," + mat.height());
            Rect rect = new Rect((int) (mat.width() * 0.75), 0, (int) (mat.width() * 0.25), (int) (mat.height() * 0.25));
            System.out.println(rect);
            Mat tmp = DocumentImageUtils.cropToRect(mat, rect);
            tmp = DocumentImageUtils.resizeImage(tmp, 2.0);
            result = decodeMat(tmp);
            if (result == null) {
                tmp = DocumentImageUtils.cropToRect(mat, new Rect(0, 0, (int) (mat.width() * 0.6), (int) (mat.height() * 0.2)));
                result = decodeMat(tmp);
            }
        } else {
            Mat tmp = DocumentImageUtils.cropToRect(mat, new Rect(0, 0, (int) (mat.width() * 0.6), (int) (mat.height() * 0.2)));
            result = decodeMat(tmp);
            if (result == null) {
                tmp = DocumentImageUtils.cropToRect(mat, new Rect((int) (mat.width() * 0.75), 0, (int) (mat.width() * 0.25), (int) (mat.height() * 0.25)));
                tmp = DocumentImageUtils.resizeImage(tmp, 2.0);
                result = decodeMat(tmp);
            }
        }
        return result;
    }

    public Result scanBottomCorner(Mat mat) {
        // Bottom-left strip: left 60% of width, bottom 20% of height; for height 1400 it starts at
        // y=1120 and is 280 tall.
        Mat tmp = DocumentImageUtils.cropToRect(mat, new Rect(0, (int) (mat.height() * 0.8), (int) (mat.width() * 0.6), (int) (mat.height() * 0.2)));
        return decodeMat(tmp);
    }

    /**
     * Compares connected-mark counts in the bottom-left and bottom-right 30x30 corners; only a
     * strictly larger left count gives true, so ties give false.
     */
    public boolean hasLeftMarkerDarker(Mat mat) {
        if (mat == null) {
            return false;
        }
        Mat left = DocumentImageUtils.cropImage(mat, 0, mat.height() - 30, 30, 30);
        Mat right = DocumentImageUtils.cropImage(mat, mat.width() - 30, mat.height() - 30, 30, 30);
        if (countMarks(left) > countMarks(right)) {
            return true;
        }
        return false;
    }

    /**
     * Converts the Mat to gray and thresholds it in place, then counts the groups
     * collectConnectedPixels returns over the whole area. rect is taken before conversion so it
     * spans the full Mat.
     */
    public int countMarks(Mat mat) {
        Rect rect = new Rect(0, 0, mat.width(), mat.height());
        if (mat.channels() != 1) {
            // Multi-channel input is made single-channel first so thresholding works on one gray
            // plane.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        DocumentImageUtils.adaptiveThresholdImage(mat, mat, 55);
        return DocumentImageUtils.collectConnectedPixels(toGrayMatrix(mat), 0, rect, mat.width(), mat.height(), 0).size();
    }
}
