/*
 * A plain data holder with public mutable fields and no methods; each JSON field starts null and
 * each string field starts empty.
 */
package com.ol.apisdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiModel {
    /**
     * Callers must null-check these three JSON fields before reading them.
     */
    public JSONArray record = null;
    public JSONObject rt = null;
    public JSONObject page = null;
    public String res = "";
    public String error_code = "";
    public String error_message = "";
    public String api_group = "";
    public String api_action = "";
    public String object_id = "";
    public String aes_key = "";
    public String aes_iv = "";
}
