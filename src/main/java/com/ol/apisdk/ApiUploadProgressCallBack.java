/*
 * Callback contract accepted by ApiSinglePool's upload overload, reporting progress and
 * completion.
 */
package com.ol.apisdk;

public interface ApiUploadProgressCallBack {
    public void progress(int progress);
    public void finish();
}
