// Stand-in for Apache Cordova's CordovaPlugin: the host program that loads the plugin is not
// rebuilt here; this holds only the members the plugin uses.
package org.apache.cordova;

import org.json.JSONArray;

public class CordovaPlugin {
    /** Set by the host before execute is called. */
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return false;
    }
}
