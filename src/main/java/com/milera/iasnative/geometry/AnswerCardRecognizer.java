/*
 * Recognizes a scanned answer card and returns its answers as a Result. The caller passes
 * arguments to recognize, directly or through recognizeFromPath, and recognize fills the instance
 * fields in order: the image, session key, base URL and expected card type. It then straightens
 * the image, scores four corners to confirm a card and pick its orientation, and reads the card
 * number and type from a QR code. It fetches the card layout, keeping it in a static cache, and
 * recognizeAnswers turns the layout and image into an Exam. Each error path and the background
 * save task free the image through releaseImage.
 */
package com.milera.iasnative.geometry;

import com.squareup.okhttp.Response;
import com.milera.iasnative.TempStorage;
import com.milera.iasnative.api.Recognizer;
import com.milera.iasnative.net.HttpUtil;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerCardRecognizer {
    /**
     * Static and shared by every instance: card number to the fetched card-info JSON. Entries are
     * added after a layout parses and are never removed.
     */
    public static Map<Integer, JSONObject> recognizedCache = new HashMap<>();
    /**
     * Working image, replaced step by step by correction, orientation and the final rotate or
     * resize; SaveImageTask reads it later.
     */
    Mat image;
    /**
     * Taken from the QR code; it chooses the student-ID method and which card-type check applies.
     */
    private int cardNum;
    /**
     * Cached thread pool shared with AnswerSheetRecognizer and used for the save task;
     * recognizeAnswers shuts it down.
     */
    private ExecutorService executor;
    final Recognizer scanner;

    /**
     * Expected card type from args[3], default 1, compared with the QR type or the layout's
     * "belong" value.
     */
    private int cardType = 1;

    private String sessionKey = "YOUR_SESSION_KEY";
    private String baseUrl = "http://cards.example";

    // Mark counts in the four corners of the image.
    private List<Integer> cornerScores = new ArrayList<>();

    /**
     * The "extra" object from the card data, copied into cardInfo when present.
     */
    private JSONObject extraInfo = null;

    public AnswerCardRecognizer(Recognizer scanner) {
        this.scanner = scanner;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Starts from 0, so an empty or all-negative list gives 0; for [3, 9, 9, 1] it gives 9.
     */
    private int findMax(List<Integer> array) {
        int higher = 0;
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) > higher)
                higher = array.get(i);
        }
        return higher;
    }

    /**
     * Converts the corner to grayscale in place if needed, applies adaptive thresholding with
     * parameter 55, and returns how many connected groups collectConnectedPixels finds.
     */
    private int countMarks(Mat corner_image) {
        final Rect imageRect = new Rect(0, 0, corner_image.width(), corner_image.height());

        if (corner_image.channels() != 1)
            Imgproc.cvtColor(corner_image, corner_image, Imgproc.COLOR_BGR2GRAY, 1);

        DocumentImageUtils.adaptiveThresholdImage(corner_image, corner_image, 55);

        return DocumentImageUtils.collectConnectedPixels(scanner.toGrayMatrix(corner_image),
                0, imageRect, corner_image.width(),
                corner_image.height(), 0).size();
    }

    /**
     * Releases the image and returns an error result.
     *
     * @param errCode
     * @param errMsg
     */
    private Result errorResult(int errCode, String errMsg) {
        // Freeing the image here means every error return also releases its native memory.
        releaseImage();
        return new Result(errCode, errMsg);
    }

    /**
     * Builds an Exam from the student ID, then all choice blocks, then all topic regions, in that
     * order. It serializes the Exam into the Result and queues the image save. It depends on the
     * fields set earlier by recognize.
     */
    private Result recognizeAnswers(CardCode code) {
        long start = System.currentTimeMillis();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        AnswerSheetRecognizer recognizer = new AnswerSheetRecognizer(scanner, executor);

        Exam exam = new Exam();

        // 识别准考证号
        String studentID = "";
        // The student ID is read only when the layout has studentIDInfo. Card numbers below 352
        // use recognizeStudentId and the rest use the Alt method. An empty read becomes "0", and
        // without the info the ID stays "".
        if (code.studentIDInfo != null) {
            if (cardNum < 352) {
                studentID = recognizer.recognizeStudentId(image, code.studentIDInfo);
            } else {
                studentID = recognizer.recognizeStudentIdAlt(image, code.studentIDInfo);
            }
            if (studentID.isEmpty())
                studentID = "0";
        }

        // 识别选择题
        for (int i = 0; i < code.choices.size(); i++) {
            Choice choice = code.choices.get(i);

            // 识别选择题填涂区域
            List<ChoiceResult> result = recognizer.recognizeChoices(image, choice);

            List<ExerciseAnswer> choiceImageExercises = new ArrayList<>(); // 选择题图片题目
            int resultIndex = 0;
            for (Exercise exercise : choice.exercise) {
                List<Item> items = exercise.item;
                ExerciseAnswer choiceExercise = new ExerciseAnswer(exercise.id, exercise.type, exercise.num);

                for (Item item : items) {
                    if (item.type == 1 ||
                            item.type == 6 ||
                            item.type == 7) {

                        ItemAnswer item_answer = new ItemAnswer(item.id, item.type, item.num);
                        item_answer.optionsnum = item.optionsnum;
                        List<Integer> tmp_result = result.get(resultIndex).getMultipleIndex();
                        resultIndex++;

                        if (item.optionsIDs.size() <= 0) {
                            throw new RuntimeException(); // should never be here
                        } else {
                            item_answer.optionsIDs = item.optionsIDs;
                        }

                        // Result indices map to option IDs. With optionsIDs [a, b, c, d] and
                        // indices [1, 5], only b is added, because 5 is out of range.
                        for (int j = 0; j < tmp_result.size(); j++) {
                            int index = tmp_result.get(j);
                            // 次优结果可能超出范围，只接受范围内的结果
                            if (index < item.optionsIDs.size()) {
                                item_answer.option.add(item.optionsIDs.get(index));
                            }
                        }

                        choiceExercise.items.add(item_answer);
                    }
                }

                // The exercise is added even if none of its items had a choice type.
                choiceImageExercises.add(choiceExercise);
            }

            exam.exercises.addAll(choiceImageExercises);
        }

        // 识别题目区域填涂
        for (int i = 0; i < code.topics.size(); i++) {
            exam.exercises.addAll(recognizer.recognizeExam(image, code.topics.get(i)));
        }

        Result r = null;
        try {
            // The file name is appended directly, so tempDir must end with a path separator.
            String cardDir = TempStorage.tempDir;
            File f = new File(cardDir);
            if (!f.exists()) {
                f.mkdirs();
            }

            String cardname = System.currentTimeMillis() + ".jpg";
            File card = new File(cardDir + cardname);

            // Save scanned image
            executor.execute(new SaveImageTask(this, card));
            code.cardInfo.put("cardnum", cardNum);
            if (extraInfo != null) {
                code.cardInfo.put("extra", extraInfo);
            }
            String jsonStr = mapper.writeValueAsString(exam);
            r = new Result(0, "识别成功");
            r.resultJson.put("exam", new JSONObject(jsonStr));
            r.resultJson.put("cardInfo", code.cardInfo);
            r.resultJson.put("studentID", studentID);
            r.resultJson.put("cardPath", card.getAbsolutePath());
            r.exam = exam;

            System.out.println("success callback " + r.resultJson);
            System.out.println("识别答案总耗时:" + (System.currentTimeMillis() - start));
            // Shutdown stops new tasks. The wait gives the save up to 500 ms, but the result is
            // returned either way, and an interrupt is ignored.
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
                System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - start));
            } catch (InterruptedException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in building or serializing the result releases the image and yields
            // error 7.
            r = errorResult(7, "答题卡识别失败");
        }

        return r;
    }

    // Calculate the score for 4 corners of image
    private List<Integer> scoreCorners(Mat image, int size) {
        List<Integer> scores = new ArrayList<>();

        Mat topLeft = DocumentImageUtils.cropImage(image, 0, 0, size, size);
        Mat topRight = DocumentImageUtils.cropImage(image, image.width() - size, 0, size, size);
        Mat bottomRight = DocumentImageUtils.cropImage(image, image.width() - size, image.height() - size, size, size);
        Mat bottomLeft = DocumentImageUtils.cropImage(image, 0, image.height() - size, size, size);

        scores.add(countMarks(topLeft));
        scores.add(countMarks(topRight));
        scores.add(countMarks(bottomRight));
        scores.add(countMarks(bottomLeft));

        return scores;
    }

    // Check if there is any markers in corner of image
    private boolean isCardDetected(int threshold) {
        boolean isCard = false;
        for (int i = 0; i < cornerScores.size(); i++) {
            System.out.println("isCard = " + String.valueOf(cornerScores.get(i)));
            if (cornerScores.get(i) > threshold) {
                isCard = true;
                break;
            }
        }

        return isCard;
    }

    /**
     * GETs the card info with the app, ssk and cardnum query parameters. It returns null on a
     * non-success status, on a body that isn't a JSON object, or on any exception, and it closes
     * the body on failure.
     */
    private JSONObject fetchCardInfo(int cardNum) {
        // 获取答题卡信息
        String requestUrl = baseUrl + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder urlBuilder = new StringBuilder(requestUrl);
        urlBuilder.append("&").append("app=").append("YOUR_APP_ID");
        urlBuilder.append("&").append("ssk=").append(sessionKey);
        urlBuilder.append("&").append("cardnum=").append(cardNum);

        // Log the request without the session key
        System.out.println(urlBuilder.toString().replace("ssk=" + sessionKey, "ssk=***"));

        JSONObject result = null;
        try {
            Response response = HttpUtil.get(urlBuilder.toString());
            if (response.isSuccessful()) {
                String js = response.body().string();
                result = new JSONObject(js);
            } else {
                response.body().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Rotates the image by 180 degrees when a top corner holds the most marks.
    private Mat orientImage(Mat image) {
        int higher = findMax(cornerScores);
        if (cornerScores.get(0) == higher || cornerScores.get(1) == higher) {
            image = DocumentImageUtils.rotateImage(image, 180.0);
        }

        return image;
    }

    /**
     * args[0] is the image path. The image is loaded with size arguments 1500 and 2000, and the
     * same args are passed on to recognize.
     */
    public Result recognizeFromPath(JSONArray args) {
        String bmpPath;
        try {
            bmpPath = args.getString(0);
            System.out.println("bmpPath = " + bmpPath);
        } catch (JSONException e) {
            e.printStackTrace();
            return errorResult(1, "参数错误");
        }
        long start = System.currentTimeMillis();
        Mat image = scanner.loadMat(bmpPath, 1500, 2000);
        System.out.println("getScaledImage耗时:" + (System.currentTimeMillis() - start));
        Result r = recognize(image, args);
        System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
        return r;
    }

    /**
     * args[1], the session key, is required (error 1). args[2], the base URL, falls back to the
     * default when missing or empty. args[3], the card type, falls back to 1.
     */
    public Result recognize(Mat image, JSONArray args) {
        this.image = image;
        try {
            sessionKey = args.getString(1);
        } catch (JSONException e) {
            e.printStackTrace();
            return errorResult(1, "参数错误");
        }

        try {
            this.baseUrl = args.getString(2);
            if (baseUrl == null || baseUrl.isEmpty())
                this.baseUrl = "http://cards.example";
        } catch (JSONException e1) {
            this.baseUrl = "http://cards.example";
        }

        try {
            this.cardType = args.getInt(3);
        } catch (JSONException e1) {
            this.cardType = 1;
        }

        if (this.image == null) {
            return errorResult(2, "未找到图片文件");
        }

        // Straightens the image to 1200×1800; a null result means the card could not be corrected
        // (error 3).
        this.image = DocumentImageUtils.correctBySquare(this.image, new Size(1200.0, 1800.0));
        if (this.image == null) {
            return errorResult(3, "无法校正图片");
        }

        // Find the orientation of card image
        int scoreSize = 30;
        this.cornerScores = scoreCorners(this.image, scoreSize);
        int scoreThreshold = 315;
        if (!isCardDetected(scoreThreshold)) {
            return errorResult(3, "无法校正图片");
        }

        this.image = orientImage(this.image);

        com.google.zxing.Result qrCode = scanner.recognize(this.image, this.cardType);
        if (qrCode == null) {
            return errorResult(4, "未能识别二维码");
        }

        if (qrCode.getText() == null) {
            return errorResult(4, "未能识别二维码");
        }

        System.out.println("二维码信息：" + qrCode.getText());
        try {
            JSONArray qrInfo = new JSONArray(qrCode.getText());
            // The QR text is a JSON array: index 0 is the card number and index 1 the card type.
            int cardType = qrInfo.getInt(1);
            cardNum = qrInfo.getInt(0);
            // Only card numbers above 7044 are checked against the QR type here; lower numbers are
            // checked later against the layout's "belong". The error code follows the card's own
            // type: 11 for 1, 12 for 2, 10 for any other.
            if (cardNum > 7044 && cardType != this.cardType) {
                if (cardType == 1)
                    return errorResult(11, "无法识别课堂答题卡");
                else if (cardType == 2)
                    return errorResult(12, "无法识别学堂答题卡");
                else
                    return errorResult(10, "无法识别未知答题卡");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            return errorResult(5, "获取答题卡号失败");
        }

        long start = System.currentTimeMillis();
        JSONObject cardInfo = recognizedCache.get(cardNum);
        if (cardInfo == null) {
            cardInfo = fetchCardInfo(cardNum);
        } else {
            System.out.println("从缓存拿的答题卡信息");
        }

        if (cardInfo == null) {
            return errorResult(6, "获取答题卡信息失败");
        }
        CardCode code;
        try {
            // The "cardCode" field is itself a JSON string, so it is parsed a second time.
            JSONObject cardData = cardInfo.getJSONObject("data");
            String cardCodeStr = cardData.getString("cardCode");
            JSONObject cardJSONCode = new JSONObject(cardCodeStr);

            // 旧标签不检测识别器版本
            if (cardJSONCode.has("card")) {
                JSONObject cardJSONInfo = cardJSONCode.getJSONObject("card");
                // 检测recognizer版本
                if (cardJSONInfo.has("recognizerNo")) {
                    int recognizerNo = cardJSONInfo.getInt("recognizerNo");
                    // A recognizerNo above 1002 is rejected with error 8.
                    if (recognizerNo > 1002) {
                        return errorResult(8, "识别器版本过低,无法识别新答题卡");
                    }
                }

                if (cardNum <= 7044) {
                    int belong;
                    if (cardJSONInfo.has("belong")) {
                        belong = cardJSONInfo.getInt("belong");
                    } else {
                        // Without "belong", the card is treated as type 1.
                        belong = 1;
                    }

                    // check for card type again if it's an old card
                    if (belong != this.cardType) {
                        if (belong == 1)
                            return errorResult(11, "无法识别课堂答题卡");
                        else if (belong == 2)
                            return errorResult(12, "无法识别学堂答题卡");
                        else
                            return errorResult(10, "无法识别未知答题卡");
                    }
                }
            }


            if (cardData.has("extra")) {
                extraInfo = cardData.getJSONObject("extra");
            }

            code = new CardCode(cardData);

            // Rotate or resize the image according to the card width
            if (code.cardInfo.getInt("width") == 1800) {
                this.image = DocumentImageUtils.rotateImage(this.image, 270.0);
            } else {
                Imgproc.resize(this.image, this.image, new Size(800, 1200));
            }

            // Cached only once the layout parsed into a CardCode, so a bad layout is fetched again
            // next time.
            recognizedCache.put(cardNum, cardInfo);

            System.out.println("获取答题卡信息耗时: " + (System.currentTimeMillis() - start));
            // Exceptions thrown outside recognizeAnswers' own try block are caught below as error
            // 7.
            return recognizeAnswers(code);
        } catch (Exception e) {
            System.out.println("捕获到了识别异常--------------" + e.getMessage());
            return errorResult(7, "答题卡识别失败");
        }

    }

    /**
     * Frees the image's native memory and asks the JVM to collect; a null image is skipped.
     */
    public void releaseImage() {
        if (image != null) {
            image.release();
            System.gc();
        }
    }
}
