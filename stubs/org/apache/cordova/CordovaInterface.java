// Stand-in for Apache Cordova's CordovaInterface: the host hands it to the plugin.
package org.apache.cordova;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    ExecutorService getThreadPool();
}
