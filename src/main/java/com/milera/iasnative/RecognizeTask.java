package com.milera.iasnative;

import org.json.JSONArray;

/**
 * Runs one recognition for the plugin on the Cordova thread pool.
 */
public class RecognizeTask implements Runnable {
    private final IasPlugin plugin;
    private final JSONArray args;

    public RecognizeTask(IasPlugin plugin, JSONArray args) {
        this.plugin = plugin;
        this.args = args;
    }

    @Override
    public void run() {
        plugin.runRecognition(args);
    }
}
