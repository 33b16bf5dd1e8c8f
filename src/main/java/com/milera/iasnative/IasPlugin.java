/*
 * Cordova plugin that runs answer-card recognition for JavaScript calls, loading OpenCV once when
 * the class loads. For "recognize", execute hands the arguments and this call's context to a
 * RecognizeTask on Cordova's thread pool, so execute returns before recognition finishes.
 * runRecognition builds a QrRecognizer, wraps it in an AnswerCardRecognizer and sends the Result's
 * JSON to the success or error callback.
 */
package com.milera.iasnative;

import com.milera.iasnative.entity.Result;
import com.milera.iasnative.geometry.AnswerCardRecognizer;
import com.milera.iasnative.qr.QrRecognizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.opencv.android.OpenCVLoader;

public class IasPlugin extends CordovaPlugin {
    public CallbackContext callbackContext;

    static {
        // On failure only a message is printed, and opencv_java is not loaded.
        if (!OpenCVLoader.initDebug()) {
            System.out.println("OpenCVLoader.initDebug() 失败");
        } else {
            System.loadLibrary("opencv_java");
        }
    }

    protected void runRecognition(JSONArray args, CallbackContext callbackContext) {
        QrRecognizer recognizer = new QrRecognizer();
        AnswerCardRecognizer answerCardRecognizer = new AnswerCardRecognizer(recognizer);
        Result result = answerCardRecognizer.recognizeFromPath(args);
        // Status 0 is success; any other status sends the same resultJson to the error callback.
        if (result.status == 0) {
            callbackContext.success(result.resultJson);
        } else {
            callbackContext.error(result.resultJson);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean ret = true;
        // Each call replaces this field, so it holds the context of the latest execute call; a
        // recognition answers the context of its own call, which it is handed.
        this.callbackContext = callbackContext;
        if (action.equals("recognize")) {
            cordova.getThreadPool().execute(new RecognizeTask(this, args, callbackContext));
        } else if (action.equals("check")) {
            // "check" returns true without calling back.
            return ret;
        } else {
            ret = false;
        }
        return ret;
    }
}
