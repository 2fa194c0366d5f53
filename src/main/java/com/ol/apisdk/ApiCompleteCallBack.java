/*
 * Success callback given decoded response JSON, the query and key.
 */
package com.ol.apisdk;

import org.json.JSONObject;

public interface ApiCompleteCallBack {
    void result(JSONObject res, String query, String key);
}
