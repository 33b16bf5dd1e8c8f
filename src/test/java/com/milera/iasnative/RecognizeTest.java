package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cardserver.CardServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {
    static final File SAMPLES = new File("samples/cards");
    static final int[][] CHOICES = {{0}, {2}, {1, 3}, {}, {3}, {0}, {1}, {2}, {3}, {0}};
    static final String SAMPLE_ANSWERS = "2059 101[11] 102[23] 103[32,34] 104[] 105[54] 106[61] 107[72] 108[83]"
            + " 109[94] 110[101] 201[2013] 202[9001]";
    static File cards;
    static HttpServer server;
    static String url;

    /** Serves the sample card 101 and variants of it made here. */
    @BeforeClass
    public static void startServer() throws Exception {
        cards = Files.createTempDirectory("cards").toFile();
        for (String name : new String[] {"101.json", "101.extra.json"}) {
            Files.copy(new File(SAMPLES, name).toPath(), new File(cards, name).toPath());
        }
        JSONObject sample = new JSONObject(layout("101"));
        // Cards numbered from 352 on read the ID by rows, one column per digit value: a wider area.
        JSONObject byRows = new JSONObject(sample.toString());
        byRows.getJSONObject("studentIDInfo").put("rect", new JSONObject("{x:300,y:40,width:420,height:250}"))
                .getJSONObject("blockPiecesRect").put("width", 420);
        write("8001", byRows);
        byRows.getJSONObject("card").put("width", 1800);
        write("400", byRows);
        JSONObject noOptions = new JSONObject(sample.toString());
        item(noOptions).put("optionsIDs", new JSONArray());
        write("102", noOptions);
        JSONObject newer = new JSONObject(sample.toString());
        newer.getJSONObject("card").put("recognizerNo", 1003);
        write("103", newer);
        JSONObject otherType = new JSONObject(sample.toString());
        otherType.getJSONObject("card").put("belong", 2);
        write("104", otherType);
        JSONObject atBlock = new JSONObject(sample.toString());
        atBlock.getJSONArray("choices").getJSONObject(0).put("rect", new JSONObject("{x:50,y:340,width:670,height:100}"))
                .getJSONObject("blockPiecesRect").put("width", 670).put("height", 20);
        write("105", atBlock);
        new IasPlugin(); // loads OpenCV for the photos made here
        server = CardServer.start(0, cards);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static JSONObject item(JSONObject layout) throws Exception {
        return layout.getJSONArray("choices").getJSONObject(0).getJSONArray("exercise").getJSONObject(0)
                .getJSONArray("item").getJSONObject(0);
    }

    static void write(String card, JSONObject layout) throws Exception {
        Files.write(new File(cards, card + ".json").toPath(), layout.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String layout(String card) throws Exception {
        return new String(Files.readAllBytes(new File(cards, card + ".json").toPath()),
                StandardCharsets.UTF_8);
    }

    /** A photo of a card with the sample's marks. */
    static File photo(String card, String qrText, boolean qrAtBottom) throws Exception {
        File photo = File.createTempFile("card", ".png");
        photo.deleteOnExit();
        CardPhotos.write(photo, layout(card), "2059", CHOICES, new int[][] {{2}}, qrText, qrAtBottom);
        return photo;
    }

    /** Runs the plugin as Cordova does and returns the JSON its callback got, with "callback" set. */
    static JSONObject recognize(Object... args) throws Exception {
        CompletableFuture<JSONObject> done = new CompletableFuture<>();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        IasPlugin plugin = new IasPlugin();
        plugin.cordova = () -> pool;
        plugin.execute("recognize", new JSONArray(args), callback(done));
        JSONObject result = done.get(60, TimeUnit.SECONDS);
        pool.shutdown();
        return result;
    }

    /** A callback that completes done with the JSON it gets, with "callback" set. */
    static CallbackContext callback(CompletableFuture<JSONObject> done) {
        return new CallbackContext() {
            @Override
            public void success(JSONObject message) {
                done.complete(put(message, "success"));
            }

            @Override
            public void error(JSONObject message) {
                done.complete(put(message, "error"));
            }
        };
    }

    static JSONObject put(JSONObject message, String callback) {
        try {
            return message.put("callback", callback);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The student ID, then each item's id with its options or its written answers' ids. */
    static String answers(JSONObject result) throws Exception {
        assertEquals(result.toString(), "success", result.getString("callback"));
        StringBuilder out = new StringBuilder(result.getString("studentID"));
        JSONArray exercises = result.getJSONObject("exam").getJSONArray("exercises");
        for (int e = 0; e < exercises.length(); e++) {
            JSONArray items = exercises.getJSONObject(e).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                out.append(' ').append(item.getInt("id"));
                JSONArray written = item.getJSONArray("answers");
                for (int w = 0; w < written.length(); w++) {
                    out.append('[').append(written.getJSONObject(w).getInt("subjectiveID")).append(']');
                }
                if (written.length() == 0) {
                    out.append(item.getJSONArray("option").toString());
                }
            }
        }
        return out.toString();
    }

    static File waitFor(String path) throws InterruptedException {
        File file = new File(path.replace("file://", ""));
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        return file;
    }

    @Test
    public void readsAPhotographedCard() throws Exception {
        JSONObject result = recognize(photo("101", "[101,1]", false).getPath(), "key", url, 1);

        assertEquals(SAMPLE_ANSWERS, answers(result));
        assertEquals(101, result.getJSONObject("cardInfo").getInt("cardnum"));
        assertEquals(7, result.getJSONObject("cardInfo").getJSONObject("extra").getInt("examId"));
        String crop = result.getJSONObject("exam").getJSONArray("exercises").getJSONObject(1).getJSONArray("items")
                .getJSONObject(1).getJSONArray("answers").getJSONObject(0).getString("answer");
        assertTrue(crop, waitFor(crop).length() > 0);
        assertTrue(waitFor(result.getString("cardPath")).length() > 0);
    }

    @Test
    public void aCallMadeWhileAnotherRunsGetsItsOwnAnswer() throws Exception {
        CompletableFuture<JSONObject> first = new CompletableFuture<>();
        CompletableFuture<JSONObject> second = new CompletableFuture<>();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        IasPlugin plugin = new IasPlugin();
        plugin.cordova = () -> pool;
        plugin.execute("recognize", new JSONArray(new Object[] {photo("101", "[101,1]", false).getPath(), "key", url, 1}),
                callback(first));
        plugin.execute("recognize", new JSONArray(), callback(second));

        assertEquals(1, second.get(60, TimeUnit.SECONDS).getInt("status"));
        assertEquals(SAMPLE_ANSWERS, answers(first.get(60, TimeUnit.SECONDS)));
        pool.shutdown();
    }

    @Test
    public void readsTurnedLandscapeBottomQrAndCachedCards() throws Exception {
        File upright = photo("101", "[101,1]", false);
        Mat turned = Imgcodecs.imread(upright.getPath());
        Core.rotate(turned, turned, Core.ROTATE_180);
        Imgcodecs.imwrite(upright.getPath(), turned);
        assertEquals(SAMPLE_ANSWERS, answers(recognize(upright.getPath(), "key", url, 1)));

        String byRows = SAMPLE_ANSWERS.replace("2059", "3106");
        File landscape = File.createTempFile("card", ".png");
        landscape.deleteOnExit();
        CardPhotos.write(landscape, layout("400"), "3106", CHOICES, new int[][] {{2}}, "[400,1]", false);
        assertEquals(byRows, answers(recognize(landscape.getPath(), "key", url, 1)));

        File bottomQr = photo("8001", "[8001,2]", true);
        assertEquals(SAMPLE_ANSWERS, answers(recognize(bottomQr.getPath(), "key", url, 2)));
        HttpServer gone = CardServer.start(0, cards);
        gone.stop(0);
        String noServer = "http://127.0.0.1:" + gone.getAddress().getPort();
        assertEquals(SAMPLE_ANSWERS, answers(recognize(bottomQr.getPath(), "key", noServer, 2)));
    }

    @Test
    public void readsASteepPerspectiveAndAChoiceAreaStartingAtItsFirstBlock() throws Exception {
        // On a light table in steep perspective, the bottom-right corner so far down that three
        // corners lie above the card's centre.
        File slanted = photo("101", "[101,1]", false);
        MatOfPoint2f flat = new MatOfPoint2f(new Point(0, 0), new Point(840, 0), new Point(840, 1240), new Point(0, 1240));
        MatOfPoint2f seen = new MatOfPoint2f(new Point(1132, 257), new Point(1537, 846), new Point(621, 1561),
                new Point(263, 854));
        Mat table = new Mat();
        Imgproc.warpPerspective(Imgcodecs.imread(slanted.getPath()), table, Imgproc.getPerspectiveTransform(flat, seen),
                new Size(1800, 1800), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(200, 200, 200));
        Imgcodecs.imwrite(slanted.getPath(), table);
        assertEquals(SAMPLE_ANSWERS, answers(recognize(slanted.getPath(), "key", url, 1)));

        // Card 105's choice area begins at the top-left corner of its first timing block.
        assertEquals(SAMPLE_ANSWERS, answers(recognize(photo("101", "[105,1]", false).getPath(), "key", url, 1)));
    }

    @Test
    public void failuresReachTheErrorCallbackWithTheirCode() throws Exception {
        File blank = File.createTempFile("blank", ".png");
        blank.deleteOnExit();
        Imgcodecs.imwrite(blank.getPath(), new Mat(1240, 840, CvType.CV_8UC1, new Scalar(200)));
        File notAnImage = File.createTempFile("notAnImage", ".jpg");
        notAnImage.deleteOnExit();
        Files.write(notAnImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        Object[][] cases = {
                {1},
                {2, notAnImage.getPath(), "key", url, 1},
                {3, blank.getPath(), "key", url, 1},
                {4, photo("101", "", false).getPath(), "key", url, 1},
                {5, photo("101", "card 101", false).getPath(), "key", url, 1},
                {6, photo("101", "[999,1]", false).getPath(), "key", url, 1},
                {7, photo("102", "[102,1]", false).getPath(), "key", url, 1},
                {8, photo("103", "[103,1]", false).getPath(), "key", url, 1},
                {10, photo("101", "[8003,3]", false).getPath(), "key", url, 1},
                {11, photo("101", "[8002,1]", false).getPath(), "key", url, 2},
                {12, photo("104", "[104,1]", false).getPath(), "key", url, 1},
        };
        for (Object[] c : cases) {
            JSONObject result = recognize(java.util.Arrays.copyOfRange(c, 1, c.length));
            assertEquals(result.toString(), "error", result.getString("callback"));
            assertEquals(result.toString(), c[0], result.getInt("status"));
        }
    }
}
