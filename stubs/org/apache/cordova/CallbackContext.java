// Stand-in for Apache Cordova's CallbackContext: the host hands the message to the page; this
// prints it on one line.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    public void success(JSONObject message) {
        System.out.println("success: " + message);
    }

    public void error(JSONObject message) {
        System.out.println("error: " + message);
    }
}
