package com.milera.iasnative;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Cordova's part for one photo under Robolectric, the Android host. Not a test;
 * run it with mvn -q test -Dtest=RecognizeExample -Dimage=PHOTO -Dserver=URL -Dssk=KEY -DcardType=1
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeExample {
    @Test
    public void recognize() throws Exception {
        ExecutorService threadPool = Executors.newCachedThreadPool();
        CountDownLatch printed = new CountDownLatch(1);
        IasPlugin plugin = new IasPlugin();
        plugin.cordova = () -> threadPool;
        JSONArray args = new JSONArray().put(System.getProperty("image")).put(System.getProperty("ssk", ""))
                .put(System.getProperty("server", "")).put(Integer.parseInt(System.getProperty("cardType", "1")));
        plugin.execute("recognize", args, new CallbackContext() {
            @Override
            public void success(JSONObject message) {
                super.success(message);
                printed.countDown();
            }

            @Override
            public void error(JSONObject message) {
                super.error(message);
                printed.countDown();
            }
        });
        printed.await();
        threadPool.shutdown();
    }
}
