package com.milera.iasnative;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Draws a photo of a filled-in card from its layout, as the README describes the format: timing
 * blocks 2 option widths apart inside each blockPiecesRect, the options over or under them, an
 * outline around each topic option row, solid marks in the bottom corners (the right corners of a
 * landscape card) and the QR code on a white card.
 */
public class CardPhotos {
    private static final Scalar INK = new Scalar(0);

    /**
     * @param layout     the cardCode JSON text
     * @param studentId  the digits to mark, one per column or row
     * @param choices    the options to mark, per choice question in order
     * @param topicRows  the options to mark, per topic option row in order
     * @param qrText     the QR code's text, none when empty
     * @param qrAtBottom whether the QR code is printed at the bottom instead of the top
     */
    public static void write(File photo, String layout, String studentId, int[][] choices, int[][] topicRows,
                             String qrText, boolean qrAtBottom) throws Exception {
        CardCode code = new CardCode(new JSONObject().put("cardCode", layout));
        int width = code.cardInfo.getInt("width");
        Mat card = new Mat(1200, width, CvType.CV_8UC1, new Scalar(255));
        boolean landscape = width == 1800;

        // The warped image scores 30x30 corners: 20 card pixels on a portrait card, 30 on a landscape one.
        int side = landscape ? 20 : 14;
        for (int corner = 0; corner < 2; corner++) {
            int x = landscape || corner == 1 ? width - 5 - side : 5;
            int y = !landscape || corner == 1 ? 1200 - 5 - side : 5;
            Imgproc.rectangle(card, new Rect(x, y, side, side), INK, -1);
        }
        BitMatrix qr = qrText.isEmpty() ? new BitMatrix(1) : new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 150, 150);
        int qrY = qrAtBottom || landscape ? 1200 - 190 : 40;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    card.put(qrY + y, 40 + x, 0);
                }
            }
        }

        StudentIDInfo id = code.studentIDInfo;
        if (id != null) {
            // Card numbers from 352 on read the ID by rows, one column per digit value.
            boolean byRows = qrText.startsWith("[") && new JSONArray(qrText).getInt(0) >= 352;
            List<Point> blocks = blocks(id.rect, id.blockPiecesRect, id.optionWidth, id.optionHeight, byRows ? 10 : id.total, card);
            int lineSpan = id.optionHeight + id.optionVSpace;
            int delta = id.optionHeight + id.blockPieceOptionSpace;
            for (int i = 0; i < studentId.length(); i++) {
                int digit = studentId.charAt(i) - '0';
                Point block = blocks.get(byRows ? digit : i);
                int rowsUp = byRows ? studentId.length() - 1 - i : 9 - digit;
                mark(card, block.x, block.y - delta - lineSpan * rowsUp, id.optionWidth, id.optionHeight);
            }
        }

        int question = 0;
        for (Choice choice : code.choices) {
            List<Point> blocks = blocks(choice.rect, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight,
                    choice.optionCount, card);
            int perQuestion = choice.optionCount / choice.itemCount;
            for (int q = 0; q < choice.total; q++, question++) {
                for (int option : choices[question]) {
                    Point block = blocks.get(q % choice.itemCount * perQuestion + option);
                    int down = choice.optionHeight + choice.blockPieceOptionSpace
                            + (choice.optionHeight + choice.optionVSpace) * (q / choice.itemCount);
                    mark(card, block.x, block.y + down, choice.optionWidth, choice.optionHeight);
                }
            }
        }

        int row = 0;
        for (Topic topic : code.topics) {
            for (Exercise exercise : topic.exercise) {
                for (Item item : exercise.item) {
                    for (Rect r : item.rects) {
                        Imgproc.rectangle(card, r.tl(), new Point(r.x + r.width - 1, r.y + r.height - 1), INK, 1);
                        boolean options = item.type == 1 || item.type == 6 || item.type == 7 || item.type == 8;
                        for (int option : options ? topicRows[row++] : new int[0]) {
                            Imgproc.rectangle(card, new Rect(r.x + topic.optionWidth * option, r.y, topic.optionWidth,
                                    topic.optionHeight), INK, -1);
                        }
                        if (!options) {
                            Imgproc.line(card, new Point(r.x + 20, r.y + 30), new Point(r.x + r.width / 2, r.y + 60), INK, 3);
                        }
                    }
                }
            }
        }

        // The card fills the photo but for a dark border narrower than the threshold's reach.
        Mat table = new Mat(1200 + 40, width + 40, CvType.CV_8UC1, new Scalar(40));
        card.copyTo(table.submat(new Rect(20, 20, width, 1200)));
        Imgcodecs.imwrite(photo.getPath(), table);
    }

    /** Block centres, in card coordinates, of count timing blocks drawn in a region's blockPiecesRect. */
    private static List<Point> blocks(Rect region, Rect pieces, int width, int height, int count, Mat card) {
        List<Point> centres = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            int x = region.x + pieces.x + width / 2 + 2 * width * k;
            int y = region.y + pieces.y + (pieces.height - height) / 2;
            Imgproc.rectangle(card, new Rect(x, y, width, height), INK, -1);
            centres.add(new Point(x + width / 2.0, y + height / 2.0));
        }
        return centres;
    }

    private static void mark(Mat card, double centreX, double centreY, int width, int height) {
        Imgproc.rectangle(card, new Rect((int) (centreX - width / 2.0), (int) (centreY - height / 2.0), width, height),
                INK, -1);
    }
}
