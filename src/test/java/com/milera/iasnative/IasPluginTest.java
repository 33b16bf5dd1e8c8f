package com.milera.iasnative;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IasPluginTest {

    @Test
    public void checkAnswersTrueWithoutCallbackAndUnknownActionsFalse() {
        IasPlugin plugin = new IasPlugin();
        // The plugin's class load has loaded the native OpenCV library.
        assertTrue(Core.getVersionString().startsWith("4.9"));
        CallbackContext noCallback = new CallbackContext() {
            @Override
            public void success(JSONObject message) {
                fail("check called success");
            }

            @Override
            public void error(JSONObject message) {
                fail("check called error");
            }
        };
        assertTrue(plugin.execute("check", new JSONArray(), noCallback));
        assertFalse(plugin.execute("scan", new JSONArray(), noCallback));
    }
}
