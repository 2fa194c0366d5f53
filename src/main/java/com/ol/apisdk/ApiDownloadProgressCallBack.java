/*
 * Download callback reporting integer progress, then signalling that it has finished.
 */
package com.ol.apisdk;

public interface ApiDownloadProgressCallBack {
    void progress(int p);
    void finish();
}
