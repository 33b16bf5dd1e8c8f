/*
 * Reads pen marks from a photographed answer sheet: student ID grids, choice grids and single
 * option rows, and saves crops of the other answer regions as image files. Most paths start with
 * binarize, which returns a pixel matrix indexed [row][column] with 0 for dark and also replaces
 * debugImage. Grids are read by finding the row of black blocks with findBlackBlocks, then
 * stepping from each block centroid by a fixed line span to sample every option. Option rows are
 * read by finding a rectangular contour and then scanning its columns. debugImage is shared state
 * that each call overwrites, so drawing on it must follow binarize within the same call.
 */
package com.milera.iasnative.geometry;

import com.milera.iasnative.TempStorage;
import com.milera.iasnative.api.Recognizer;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exam.SubjectiveAnswer;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerSheetRecognizer {

    final Recognizer recognizer;

    private ExecutorService executor;

    public AnswerSheetRecognizer(Recognizer recognizer, ExecutorService executor) {
        this.recognizer = recognizer;
        this.executor = executor;
    }
    public Scalar redColor = new Scalar(255, 0, 0);
    public Scalar greenColor = new Scalar(0, 255, 0);

    /**
     * Set by binarize and detectOptionRegion, and drawn on by the grid readers, so it must be
     * non-null before any of them draws.
     */
    public Mat debugImage;// 最后一张处理的图像

    /**
     * Each pass of the outer loop samples one row of options across all columns. It stores each
     * option's dark-pixel count in area, then moves each column point down one lineSpan. When a
     * mark was found, the next row's search starts from that mark's centroid. The counts are then
     * grouped into one ChoiceResult per item.
     */
    private List<ChoiceResult> locateChoices(int[][] pix, Choice choice, Point[] location) {
        Imgproc.rectangle(debugImage, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), redColor, 1);

        List<ChoiceResult> results = new ArrayList<>();

        // Integer division, for example 20 columns holding 5 items per row gives 4 options per
        // item.
        int optionsPerItem = choice.optionCount / choice.itemCount;// 一题有几个选项
        int[] area = new int[choice.optionCount];
        int lineSpan = choice.optionHeight + choice.optionVSpace;
        int index = 1;// 题号
        int cnt = 0;

        // This is the number of rows, for example 12 items with 4 options each in 20 columns gives
        // ceil(48 / 20.0) = 3.
        final int rowCount = (int) Math.ceil(choice.total * optionsPerItem * 1.0 / choice.optionCount);// 有几列
        for (int j = 0; j < rowCount; j++) {

            for (int i = 0; i < location.length; i++) {
                Point p = location[i];
                double x = p.x;
                double y = p.y;
                int w = choice.optionHeight;
                int h = choice.optionHeight;
                Size s = new Size(w, h);
                // Mutates the shared Point so the search rect of side optionHeight is centred on
                // the predicted option. The original x and y are kept above for the fallback.
                p.x = p.x - w / 2;
                p.y = p.y - h / 2;
                Rect r = new Rect(p, s);

                List<Point> points = DocumentImageUtils.collectConnectedPixels(pix, 0, r, choice.optionWidth + 6, choice.optionHeight + 6, 3);
                location[i] = DocumentImageUtils.centroid(points);
                // A centroid with a zero coordinate is taken as nothing found, so the next row is
                // predicted from the unshifted previous centre instead.
                if (location[i].x == 0 || location[i].y == 0) {
                    location[i] = new Point(x, y + lineSpan);
                } else {
                    location[i] = new Point(location[i].x, location[i].y + lineSpan);
                }
                area[i] = points.size();
                //标注已经检测的区域
                Imgproc.rectangle(debugImage, r.tl(), r.br(), redColor, 2);
                cnt++;
                // cnt counts options sampled over all rows, so the last row stops once total times
                // optionsPerItem options have been read.
                if (cnt == choice.total * optionsPerItem) {//每题多选，多个点，选完了
                    break;
                }

            }

            // Each row yields optionCount / optionsPerItem results, and index stops at
            // choice.total. For example, with 12 items and 5 per row, the third row produces only
            // items 11 and 12.
            for (int i = 0; i < area.length; i += optionsPerItem) {
                ChoiceResult r = new ChoiceResult();
                r.id = index;
                r.area = choice.optionHeight * choice.optionWidth;
                // minArea is 85% of the nominal option area, for example 20x20 gives 340, as a
                // fill threshold for consumers of the result.
                r.minArea = (int) (choice.optionHeight * choice.optionWidth * 0.85);
                int[] itemAreas = new int[optionsPerItem];
                for (int k = 0; k < itemAreas.length; k++) {
                    itemAreas[k] = area[i + k];
                }
                r.areas = itemAreas;
                results.add(r);
                if (index == choice.total) {
                    break;
                }
                index++;
            }
        }
        return results;
    }

    /**
     * 寻找黑色像素块
     */
    private List<Point> findBlackBlocks(int[][] pix, Rect rect, int blockWidth, int blockHeight, int total) {
        // Scans columns left to right, counting runs of dark pixels top-down. A run of two thirds
        // of blockHeight triggers a region sample, which is accepted as a block if its size and
        // position fit. Only one point is kept per block, and the scan stops once total blocks are
        // found.
        List<Point> blocks = new ArrayList<>();//一个黑色像素块只会保存一个点
        // ----获得涂块坐标----
        int blackBlockCnt = 0;// 黑块数
        // Works on a copy of the caller's Rect.
        rect = rect.clone();
        int left = rect.x;
        int right = rect.x + rect.width;
        int top = rect.y;
        int bottom = rect.height + rect.y;

        // Only right and bottom are clamped to the matrix, since pix[0].length is the width and
        // pix.length is the height.
        right = Math.min(right, pix[0].length);
        bottom = Math.min(bottom, pix.length);
        int regionHeight = blockHeight + 4;
        int regionWidth = blockWidth + 4;

        // For a 20x20 block, a sampled region must hold between 360 and 600 dark pixels, and the
        // trigger run is ceil(40 / 3.0) = 14 pixels.
        int maxBlackPixels = (int) (blockHeight * blockWidth * 1.5);
        int minBlackPixels = (int) (blockHeight * blockWidth * 0.9);
        int verticalBlockHeight = (int) Math.ceil(blockHeight * 2.0 / 3);//垂直扫描，像素值=0的最小高度

        for (int i = left; i < right; i++) { // 每列逐行扫描，确定是否被涂
            int count = 0;
            for (int j = top; j < bottom; j++) {
                if (pix[j][i] == 0) {
                    count++;
                    if (count == verticalBlockHeight) {//达到黑块最小高度
                        // The sample point sits half a block width right of the current column, at
                        // the row where the run reached the trigger height.
                        Point point1 = new Point((blockWidth / 2 + i), j);

                        int w = blockHeight / 2;
                        int h = blockHeight / 2;
                        Size s = new Size(w, h);
                        point1.x = point1.x - w / 2;
                        point1.y = point1.y - h / 2;
                        Rect r = new Rect(point1, s);
                        List<Point> points = DocumentImageUtils.collectConnectedPixels(pix, 0, r, regionWidth, regionHeight, 2);

                        // 以防取到边缘，先排查
                        if (points.size() > minBlackPixels && points.size() < maxBlackPixels) {
                            Point blockCoordinate = DocumentImageUtils.centroid(points);

                            // 上下部去掉
                            if (blockCoordinate.y - top > blockHeight / 4 && bottom - blockCoordinate.y > blockHeight / 4) {

                                if (blackBlockCnt > 0) {
                                    // A candidate no more than one blockWidth right of the
                                    // previous block is treated as the same block and dropped.
                                    double xDistance = blockCoordinate.x - blocks.get(blackBlockCnt - 1).x; // 判断两个涂块间距
                                    if (xDistance > blockWidth) {
                                        double yDistance = Math.abs(blockCoordinate.y - blocks.get(blackBlockCnt - 1).y);
                                        // A vertical jump of more than 1.5 block heights returns
                                        // early with the partial list. Callers then reject it
                                        // because the count differs.
                                        if (yDistance > (int) (1.5 * blockHeight)) {
                                            System.out.println("倾斜太厉害了,重拍吧");
                                            return blocks;
                                        }
                                        blocks.add(blockCoordinate);
                                        System.out.println("黑块" + blackBlockCnt + "=" + blocks.get(blackBlockCnt));
                                        blackBlockCnt++;
                                        // Skips past the accepted block so it is not found again
                                        // in the next columns.
                                        i += blockWidth;
                                    }
                                } else {
                                    blocks.add(blockCoordinate);
                                    System.out.println("黑块" + blackBlockCnt + "=" + blocks.get(blackBlockCnt));
                                    blackBlockCnt++;
                                    i += blockWidth;
                                }

                            }
                        }
                        // Whether or not a block was accepted, a run reaching the trigger height
                        // ends this column, and 4 extra columns are skipped besides the loop's own
                        // increment.
                        i += 4;
                        break;
                    }
                } else {
                    count = 0;
                }
            }
            if (blackBlockCnt == total) {
                break;
            }
        }
        return blocks;
    }

    /**
     * Each black block marks one ID digit column. From the option just above its block, ten
     * options are sampled going upward, and the fullest one above the threshold gives that
     * column's digit.
     */
    public String recognizeStudentId(Mat img, StudentIDInfo idInfo) {
        // Coordinates in pix are relative to idInfo.rect, so blockPiecesRect must be given in that
        // cropped frame.
        final int[][] pix = binarize(img, idInfo.rect, 3, 33);
        Imgproc.rectangle(debugImage, idInfo.blockPiecesRect.tl(), idInfo.blockPiecesRect.br(), redColor, 1);
        List<Point> blocks = findBlackBlocks(pix, idInfo.blockPiecesRect, idInfo.optionWidth, idInfo.optionHeight, idInfo.total);

        //计算黑块上方第一个选项的偏差
        int delta = (idInfo.optionHeight / 2 + idInfo.blockPieceOptionSpace + idInfo.optionHeight / 2);

        // Throws a RuntimeException without a message when the block count differs from the number
        // of ID columns.
        if (blocks.size() != idInfo.total) {
            // TODO: 可能有两种可能，1:真的识别失败 | 2:没找到黑块
            throw new RuntimeException();
        }
        Point[] location = new Point[idInfo.total];
        // 记录黑块的位置，从左至右，从少至大
        for (int i = 0; i < blocks.size(); i++) {
            // location shares the Point objects from blocks, and each y is moved up by delta, for
            // example 10 + 10 + 10 = 30 for 20-pixel options with a 10-pixel gap.
            location[i] = blocks.get(i);
            location[i].y = blocks.get(i).y - delta;
        }

        int lineSpan = idInfo.optionHeight + idInfo.optionVSpace;// 每一行的距离间隔

        // ----检测填涂信息----
        List<int[]> areas = new ArrayList<>();

        for (int i = 0; i < location.length; i++) {
            System.out.println(location[i]);
            int[] area1 = new int[10];
            // 遍历该列的10个选项
            for (int j = 0; j < 10; j++) {
                Imgproc.circle(debugImage, location[i], 2, greenColor, 2);
                Point p = location[i];
                double x = p.x;
                double y = p.y;
                // 依据坐标，对每点周围进行差值，排除掉干扰点
                int w = idInfo.optionHeight;
                int h = idInfo.optionHeight;
                Size s = new Size(w, h);
                p.x = p.x - w / 2;
                p.y = p.y - h / 2;
                Rect r1 = new Rect(p, s);
                List<Point> point = DocumentImageUtils.collectConnectedPixels(pix, 0, r1, idInfo.optionWidth + 6, idInfo.optionHeight + 6, 3);

                location[i] = DocumentImageUtils.centroid(point);
                // Moves one lineSpan upward, re-centring on the found mark when there is one.
                if (location[i].x == 0 || location[i].y == 0) {
                    location[i] = new Point(x, y - lineSpan);
                } else {
                    location[i] = new Point(location[i].x, location[i].y - lineSpan);
                }
                area1[j] = point.size();
            }
            areas.add(area1);
        }

        String s = "";
        for (int i = 0; i < areas.size(); i++) {
            int[] counts = areas.get(i);
            int max = 0;
            int maxCnt = -1;
            // A column whose counts never exceed 90% of the option area (360 for 20x20) adds no
            // digit, so the result can be shorter than total.
            int minCnt = (int) (idInfo.optionHeight * idInfo.optionWidth * 0.9);
            for (int j = 0; j < counts.length; j++) {
                System.out.println(i + 1 + ". " + counts[j]);
                if (counts[j] > max && counts[j] > minCnt) {// 找相对的最大值
                    max = counts[j];
                    // Row j = 0 is the lowest row, so it reads as 9 and the top row reads as 0.
                    maxCnt = 9 - j;
                }
            }
            if (maxCnt >= 0) {
                s += maxCnt;
            }

            System.out.println(i + 1 + ".max = " + maxCnt);
        }

        System.out.println("studentID = " + s);
        return s;
    }

    /**
     * 返回选中的所有选项,从零开始计数
     *
     * @param image  选项所在的图像
     * @param width  每个选项的宽度
     * @param height 每个选项的高度
     * @param count  选项个数
     */
    public List<Integer> detectMarkedOptions(Mat image, int width, int height, int count) {
        // 前期处理
        int[][] pix = binarize(image.clone(), null, 2, 35);

        // image was cloned before binarizing because binarize with a null rect changes its Mat in
        // place, and the untouched image is binarized again below.
        int w = pix[0].length; // 宽度
        int h = pix.length; // 高度

        // 用来判断选项是否为填涂选项的长度
        // 遍历每一列，如果发现某一列像素点全部是黑色(pix[i][j] = 0)并且长度达到selectLen则为选中
        int selectLen = height - 1; // 像素值为零的个数

        // Finds the first column, left to right, holding a dark run about one option tall. Its
        // top-left corner becomes start, which is the anchor for all count options.
        boolean flag = false;
        Point start = new Point(); // 涂块的起点
        List<Integer> selects = new ArrayList<>(); // 用于返回选项

        for (int i = 0; i < w; i++) {
            int zeroCount = 0; // 像素值为0的个数

            // 从第2行开始，去除上边距误差
            for (int j = 2; j < h; j++) {
                if (pix[j][i] != 0) {
                    // 剩余高度不足selectLen时，本列不会是选中的
                    if (h - j < selectLen) {
                        break;
                    }
                    continue;
                }

                zeroCount++;

                // Light pixels do not reset zeroCount, so the second dark pixel anywhere in the
                // column triggers the height check. A failed check resets the count.
                if (zeroCount == 2) {
                    // The run counts as a mark when the findEdgePoint y minus j, plus the 2 rows
                    // already counted, reaches selectLen, for example 19 for a 20-pixel option.
                    if (DocumentImageUtils.findEdgePoint(pix, i, j).y - j + 2.0 >= selectLen) {
                        start = new Point(i, j - 2);
                        flag = true;
                        break;
                    }
                    zeroCount = 0;
                }
            }

            if (flag) {
                break;
            }
        }
        // 找到涂块才识别选项
        if (flag) {
            // image itself is binarized here, with different blur and threshold settings from the
            // first pass.
            int[][] result = binarize(image, null, 3, 31);

            // 切图
            int sh = h;
            // Each option's sample is at least height + 5 rows tall.
            if (h < height + 5) {
                sh = height + 5;
            }
            for (int i = 0; i < count; i++) {

                // Option i is assumed to lie width * i pixels right of start, all with the same
                // top.
                Rect rect1 = new Rect((int) start.x + width * i, (int) start.y, width, sh);
                List<Point> values = DocumentImageUtils.collectConnectedPixels(result, 0, rect1, width, sh, 0);
                // The option counts as marked when more than 80% of width * height pixels are
                // dark, for example more than 320 for 20x20.
                if (values.size() > width * height * 0.8) {
                    selects.add(i);
                    System.out.println("选了=" + i);
                }
                System.out.println("选项" + i + "=" + values.size());

            }
        }
        return selects;
    }

    /**
     * Expects one black block per option column. Each block point is moved down by delta to the
     * first option row below it, and locateChoices reads the rows from there.
     */
    public List<ChoiceResult> recognizeChoices(Mat choiceImg, Choice choice) {
        System.out.println("--31");
        final int[][] grayPix = binarize(choiceImg, choice.rect, 3, 31);

        // Coordinates in grayPix are relative to choice.rect.
        List<Point> blocks = findBlackBlocks(grayPix, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);

        if (blocks.size() != choice.optionCount) {
            // 有可能拍照角度倾斜，读取黑块不准确导致的
            throw new RuntimeException();
        }

        int delta = (choice.optionHeight / 2 + choice.blockPieceOptionSpace + choice.optionHeight / 2);

        Point[] location = new Point[choice.optionCount];// 每个选项的位置
        // 记录黑块的位置，从左至右，从少至大
        for (int i = 0; i < blocks.size(); i++) {
            location[i] = blocks.get(i);
            // Unlike the student ID readers, choice rows lie below the blocks, so delta is added.
            location[i].y = blocks.get(i).y + delta;
        }
        return locateChoices(grayPix, choice, location);
    }

    public List<ExerciseAnswer> recognizeExam(Mat image, Topic topic) {
        List<ExerciseAnswer> exercises = new ArrayList<>();
        // File names are appended to this path without a separator, so tempDir has to end with one
        // for the files to land inside it.
        String path = TempStorage.tempDir;
        File p = new File(path);
        if (!p.exists()) {
            p.mkdirs();
        }
        List<Exercise> exs = topic.exercise;
        for (int i = 0, c = exs.size(); i < c; i++) {
            Exercise ex = exs.get(i);
            List<Item> items = ex.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(ex.id, ex.type, ex.num);
            for (int j = 0, c1 = items.size(); j < c1; j++) {
                Item item = items.get(j);
                ItemAnswer itemAnswer = new ItemAnswer(item.id, item.type, item.num);
                List<Rect> rects = item.rects;
                List<Integer> ids = item.subjectives;

                if (rects.size() > 0) {
                    for (int k = 0; k < rects.size(); k++) {
                        Rect area = rects.get(k);
                        // Items of types 1, 6, 7 and 8 are read as option rows. Every other type
                        // is cropped and saved as an image.
                        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 8) {
                            System.out.println("第" + ex.num + "-" + item.num + "题");
                            itemAnswer.optionsnum = item.optionsnum;
                            // 获取个选项mat，进行识别
                            List<Integer> options = recognizeOptions(image, area, topic.optionWidth, topic.optionHeight, item.optionsnum);
                            // This check runs after recognizeOptions, so the recognition work is
                            // done before an empty optionsIDs throws.
                            if (item.optionsIDs.size() > 0) {
                                itemAnswer.optionsIDs = item.optionsIDs;
                            } else {
                                // TODO: 可能扫描的输入不全,文件丢失
                                throw new RuntimeException();
                            }

                            for (int l = 0; l < options.size(); l++) {
                                int index = options.get(l);
                                // Each detected option index is mapped to an ID by position, so
                                // optionsIDs needs an entry for every index detectMarkedOptions
                                // can return.
                                itemAnswer.option.add(item.optionsIDs.get(index));
                            }
                        } else {
                            Mat img = DocumentImageUtils.cropToRect(image, area);
                            // The rect index k keeps the names of several crops from one item
                            // distinct.
                            String name = System.currentTimeMillis() + "-" + ex.num + "-" + item.num + "-" + k + ".jpg";

                            File file = new File(path + name);

                            executor.execute(new SaveAnswerImageTask(this, img, file));
                            SubjectiveAnswer subjective = new SubjectiveAnswer();
                            subjective.answer = "file://" + file.getAbsolutePath();
                            // Rect k is paired with subjective ID k, so subjectives needs at least
                            // as many entries as rects.
                            subjective.subjectiveID = ids.get(k);
                            itemAnswer.answers.add(subjective);
                            System.out.println(file.getAbsolutePath());
                        }
                    }
                } else {
                    // TODO 真的出现这种情况，就必须得自己动脑动手啦
                    if (item.rect != null) {
                        // 单个图片
                        throw new RuntimeException();
                    }
                }
                // An item is added even when it has no rects and no rect. An exercise is left out
                // only when it has no items at all.
                exerciseAnswer.items.add(itemAnswer);
            }
            if (exerciseAnswer.items.size() > 0) {
                exercises.add(exerciseAnswer);
            }
        }
        return exercises;
    }

    /**
     * 传入的rect，是选项的那一行
     */
    public List<Integer> recognizeOptions(Mat m, Rect rect, int width, int height, int count) {
        // expand it
        rect = rect.clone();
        // The rect grows 8 pixels up, 15 down, and 4 to each side, for example (100,50,200,30)
        // becomes (96,42,208,53).
        rect.y -= 8;
        rect.height += 23;
        rect.x -= 4;
        rect.width += 8;
        Mat mat = DocumentImageUtils.cropToRect(m, rect);
        return detectOptionRegion(mat, width, height, count);
    }

    /**
     * When rect is null, the grey conversion and thresholding write into m itself. level and c are
     * passed to the blur and adaptive-threshold helpers.
     */
    public int[][] binarize(Mat m, Rect rect, int level, int c) {
        Mat mat = m;
        if (rect != null) {
            mat = DocumentImageUtils.cropToRect(m, rect);
        }
        if (mat.channels() != 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        DocumentImageUtils.blurImage(mat, level);
        DocumentImageUtils.adaptiveThresholdImage(mat, mat, c);

        int[][] ints = recognizer.toGrayMatrix(mat);

        // The binarized Mat becomes the debug image, so later drawing in the same call lands on
        // it.
        debugImage = mat;
        return ints;
    }

    /**
     * 采用不同的方式识别学号
     */
    public String recognizeStudentIdAlt(Mat img, StudentIDInfo idInfo) {
        // Here ten blocks run left to right, one per digit value 0 to 9, and total rows of options
        // are stacked above them, one row per ID digit.
        final int[][] pix = binarize(img, idInfo.rect, 3, 33);
        Imgproc.rectangle(debugImage, idInfo.blockPiecesRect.tl(), idInfo.blockPiecesRect.br(), redColor, 1);

        //识别出来的黑块数肯定是10个
        List<Point> blocks = findBlackBlocks(pix, idInfo.blockPiecesRect, idInfo.optionWidth, idInfo.optionHeight, 10);

        //计算黑块上方第一个选项的偏差
        int delta = (idInfo.optionHeight / 2 + idInfo.blockPieceOptionSpace + idInfo.optionHeight / 2);

        // Throws when anything other than exactly ten blocks is found.
        if (blocks.size() != 10) {
            // 有可能拍照角度倾斜，读取黑块不准确导致的
            throw new RuntimeException();
        }
        Point[] location = new Point[10];// 记录10个十位数的坐标
        // 记录黑块的位置，从左至右，从少至大
        for (int i = 0; i < blocks.size(); i++) {
            location[i] = blocks.get(i);
            location[i].y = blocks.get(i).y - delta;
        }

        int lineSpan = idInfo.optionHeight + idInfo.optionVSpace;// 每一行的距离间隔

        // ----检测填涂信息----
        List<int[]> areas = new ArrayList<>();
        // Each pass samples one row for all ten digit values, then moves every point one lineSpan
        // up.
        for (int i = 0; i < idInfo.total; i++) {// 有几列
            int[] area1 = new int[10]; // 遍历每列的像素值

            for (int j = 0; j < location.length; j++) {
                // 遍历每一个点
                System.out.println(location[j]);

                Imgproc.circle(debugImage, location[j], 2, greenColor, 2);

                Point p = location[j];
                double x = p.x;
                double y = p.y;
                // 依据坐标，对每点周围进行差值，排除掉干扰点
                int w = idInfo.optionHeight;
                int h = idInfo.optionHeight;
                Size s = new Size(w, h);
                p.x = p.x - w / 2;
                p.y = p.y - h / 2;
                Rect r1 = new Rect(p, s);
                List<Point> point = DocumentImageUtils.collectConnectedPixels(pix, 0, r1, idInfo.optionWidth + 6, idInfo.optionHeight + 6, 3);

                location[j] = DocumentImageUtils.centroid(point);

                if (location[j].x != 0 && location[j].y != 0) {
                    location[j] = new Point(location[j].x, location[j].y - lineSpan);
                } else {
                    location[j] = new Point(x, y - lineSpan);
                }

                area1[j] = point.size();
            }
            // 记录填涂信息
            areas.add(area1);
        }

        String s = "";
        // Rows were collected bottom-up, so this walks them in reverse and places the top row's
        // digit first.
        for (int i = areas.size() - 1; i >= 0; i--) {
            int[] counts = areas.get(i);
            int max = 0;
            int maxCnt = -1;
            int minCnt = (int) (idInfo.optionHeight * idInfo.optionWidth * 0.9);
            for (int j = 0; j < counts.length; j++) {
                System.out.println(i + 1 + ". " + counts[j]);
                if (counts[j] > max && counts[j] > minCnt) {// 找相对的最大值
                    max = counts[j];
                    // The digit is the block index, counted from the left.
                    maxCnt = j;
                }
            }
            if (maxCnt >= 0) {
                s += maxCnt;
            }

            System.out.println(i + 1 + ".max = " + maxCnt);
        }

        System.out.println("studentID = " + s);
        return s;
    }

    /**
     * 先定位涂卡区域，再用{@link #detectMarkedOptions(Mat, int, int, int)}判别涂卡的选项
     *
     * @param frame        选项所在的图像
     * @param optionWidth  每个选项的宽度
     * @param optionHeight 每个选项的高度
     * @param count        选项个数
     */
    public List<Integer> detectOptionRegion(Mat frame, int optionWidth, int optionHeight, int count) {
        // Locates the option row as a rectangular contour whose size fits the expected row area,
        // then passes a crop of the original frame to detectMarkedOptions. Returns an empty list
        // when no contour is found.
        List<Integer> selects = new ArrayList<>();

        final Mat original = frame.clone();

        Mat dst = new Mat();
        if (original.channels() != 1) {
            Imgproc.cvtColor(original, original, Imgproc.COLOR_BGR2GRAY, 1);
        }
        DocumentImageUtils.blurImage(original, 2);
        // For example, 20-pixel options in a row of 4 give 1600, so 1280 and 3200 are passed as
        // the contour size bounds.
        final int area = optionWidth * count * optionHeight;

        MatOfPoint max = null;
        long t = System.currentTimeMillis();

        for (int i = 0; i < 5; i++) {
            // Tries adaptive block sizes 35, 45, 55, 65 and 75 until a contour fits.
            Imgproc.adaptiveThreshold(original, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, i * 10 + 35, 6);
            max = DocumentImageUtils.findSquareContour(dst, (int) (0.8 * area), 2 * area);
            if (max != null) {
                break;
            }
        }
        //暴力循环尽力找黑色选项
        if (max == null) {
            for (int i = 0; i < 10; i++) {
                // Falls back to fixed thresholds from 155 to 200 in steps of 5.
                Imgproc.threshold(original, dst, i * 5 + 155, 255, Imgproc.THRESH_BINARY);
                max = DocumentImageUtils.findSquareContour(dst, (int) (0.8 * area), 2 * area);
                if (max != null) {
                    break;
                }
            }

        }

        System.out.println("耗时:" + (System.currentTimeMillis() - t));

        // dst holds the last thresholding tried.
        this.debugImage = dst;

        //选项检测
        if (max != null) {
            Rect rect = Imgproc.boundingRect(max);

            // Extends the bounding rect by 2 pixels on each side, clamped to the frame. For
            // example, y 1 with height 30 becomes y 0 with height 34 when the frame is taller than
            // 38.
            rect.y = Math.max(0, rect.y - 2);
            // 扩大是为防止数组越界
            if (frame.height() > rect.y + rect.height + 4) {
                rect.height += 4;
            } else {
                rect.height = frame.height() - rect.y;
            }

            rect.x = Math.max(0, rect.x - 2);
            if (frame.width() > rect.x + rect.width + 4) {
                rect.width += 4;
            } else {
                rect.width = frame.width() - rect.x;
            }

            // Crops frame, not the blurred grey copy, because detectMarkedOptions does its own
            // binarization.
            Mat newm = DocumentImageUtils.cropToRect(frame, rect);
            selects = detectMarkedOptions(newm, optionWidth, optionHeight, count);
        }
        System.out.println("recognizeOption200060");
        return selects;
    }
}
