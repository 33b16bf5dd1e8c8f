package com.milera.iasnative;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runs one recognition for the plugin on the Cordova thread pool.
 */
public class RecognizeTask implements Runnable {
    private final IasPlugin plugin;
    private final JSONArray args;
    private final CallbackContext callbackContext;

    public RecognizeTask(IasPlugin plugin, JSONArray args, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        plugin.runRecognition(args, callbackContext);
    }
}
