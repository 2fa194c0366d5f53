/*
 * Null-tolerant readers and matchers for org.json objects and arrays. The Get* readers ask
 * TryValid whether the key is present and non-null, then return the typed value or a fixed default
 * (empty array, empty object, null, "" or false), so callers such as ApiSinglePool's timer task
 * get no exception. The GetSameKey* methods scan a JSONArray for JSONObject elements whose fields
 * match, comparing values by their toString text. Exceptions are printed or logged under TAG and
 * never rethrown.
 */
package com.ol.apisdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON物件解析工具
 *
 */
public class JObjectUtil {
    private static final String TAG = "JObjectAPI";

    /**
     * Returns a new empty array when the key is absent or the value is not an array; getJSONArray
     * throws for a non-array, and the catch keeps the default.
     */
    public static JSONArray GetJArray(JSONObject input,String key)
    {
        JSONArray result = new JSONArray();

        if(TryValid(input , key))
        {
            try
            {
                result=input.getJSONArray(key);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same pattern with an empty JSONObject default, so callers can read fields of the result
     * without a null check.
     */
    public static JSONObject GetJObject(JSONObject input,String key)
    {
        JSONObject result = new JSONObject();

        if(TryValid(input , key))
        {
            try
            {
                result=input.getJSONObject(key);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Unlike the other readers, the default here is null.
     */
    public static Object GetObject(JSONObject input,String key)
    {
        Object result = null;

        if(TryValid(input , key))
        {
            try
            {
                result=input.get(key);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static String GetString(JSONObject input,String key)
    {
        String result = "";

        if(TryValid(input , key))
        {
            try
            {
                // Any value is turned into text: 5 becomes "5", true becomes "true", and a JSON
                // null becomes "null" because TryValid accepts it.
                result=input.get(key).toString();
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static boolean GetBoolean(JSONObject input,String key)
    {
        boolean result = false;

        if(TryValid(input , key))
        {
            try
            {
                // Values getBoolean cannot convert throw, and the catch leaves false, so a missing
                // flag and an unreadable one look the same.
                result=input.getBoolean(key);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 嘗試驗證JSOn物件的Key是否存在，若存在，則驗證Value是否有效
     * @param input JSON物件
     * @param key Key值
     * @return true 有效;false 無效
     */
    public static Boolean TryValid(JSONObject input,String key)
    {
        Boolean result =false;

        // The result is a boxed Boolean that is only ever false or true, never null.
        if(key != null && !key.isEmpty() && key.length()!=0)
        {
            if (input != null)
            {
                // has() is checked first so get() runs only on present keys. In org.json a stored
                // JSON null is JSONObject.NULL, not Java null, so {"a":null} still counts as valid
                // for "a".
                if (input.has(key))
                {
                    Object obj = null;
                    try
                    {
                        obj=input.get(key);
                    }
                    catch (JSONException e)
                    {
                        Log.d(TAG , "TryValid : " + e.getMessage());
                    }

                    if (obj != null)
                        result = true;
                }
            }
        }

        return result;
    }
    
    /**
     * 從Json陣列內取出同Key下同值之Json物件
     *
     * @param input 陣列
     * @param key Key值
     * @param value Value值
     * @return 回傳物件
     */
    public static JSONObject GetSameKeyJObject(JSONArray input ,String key, Object value)
    {
        // Returns the first JSONObject element whose key field matches value by text, so key "id"
        // with value 3 also matches {"id":"3"}. Non-object elements are skipped, and null is
        // returned for a bad key, an empty array or no match.
        if(key==null||key.length()<=0||key.isEmpty())
        {
            Log.d(TAG ,"[JObjectAPI]無效索引");
            return null;
        }

        if(input!=null&&input.length()>0)
        {
            for(int i=0;i<input.length();i++)
            {
                try
                {
                    Object item = input.get(i);
                    if(item!=null&&item instanceof JSONObject)
                    {
                        JSONObject json;
                        json=(JSONObject)item;

                        if(json.has(key))
                        {
                            Object parent = json.get(key);
                            if (parent!= null && parent.toString().equals(value.toString()))
                                return  json;

                        }
                    }
                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            Log.d(TAG ,"[JObjectAPI]陣列無效");
        }

        return null;
    }

    /**
     * 從Json陣列內取出同Key下同值之Json物件
     *
     * @param input 陣列
     * @param target 比較物件
     * @param keys Key值
     * @return 回傳物件
     */
    public static JSONObject GetSameKeyJObject(JSONArray input ,JSONObject target,String[] keys)
    {
        // Every non-empty key must exist in both the item and the target with equal text. For
        // example, keys {"a","b"} with target {"a":1,"b":"x"} match {"a":"1","b":"x"} but not
        // {"a":1}. Null or empty keys are ignored, so a keys array of only empty strings matches
        // the first JSONObject element.
        if(keys==null||keys.length<=0||target==null)
        {
            return null;
        }
        if(input!=null&&input.length()>0)
        {
            int count=input.length();
            for(int i=0;i<count;i++)
            {
                Object item=null;
                try
                {
                    // An unreadable element leaves item null and is skipped.
                    item = input.get(i);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (item != null&&item instanceof JSONObject)
                {
                    JSONObject itemObj = (JSONObject)item;
                    boolean isSame = true;
                    for(int k=0;k<keys.length;k++)
                    {
                        String key=keys[k];
                        if(key==null||key.isEmpty())
                        {
                            continue;
                        }
                        try
                        {
                            if(itemObj.has(key)&&target.has(key))
                            {
                                if (itemObj.get(key) != null && target.get(key) != null)
                                {
                                    if(!itemObj.get(key).toString().equals(target.get(key).toString()))
                                    {
                                        isSame=false;
                                        break;
                                    }
                                }
                                else
                                {
                                    isSame=false;
                                    break;
                                }
                            }
                            else
                            {
                                isSame=false;
                                break;
                            }
                        }
                        catch (JSONException e)
                        {
                            // A read failure counts as a mismatch for this element only, and the
                            // scan moves on to the next one.
                            e.printStackTrace();
                            isSame=false;
                            break;
                        }
                    }
                    if(isSame)
                        return itemObj;
                }
            }
        }
        return null;
}

    /**
     * 從Json陣列內取出同Key值之陣列
     * @param input 陣列來源
     * @param target 比較Json物件
     * @param key   Key值
     * @return  回傳陣列
     */
    public static JSONArray GetSameKeyJArray(JSONArray input ,JSONObject target,String key)
    {
        // Collects every JSONObject element whose key field has the same text as the target's.
        // Returns null for a bad key, an empty array, or a target lacking the key (the last
        // without a log line); otherwise returns an array, possibly empty.
        if(key==null||key.isEmpty())
        {
            Log.d(TAG ,"[JObjectAPI]無效索引");
            return null;
        }

        if(input!=null&&input.length()>0)
        {
            JSONArray result=new JSONArray();
            if(IsValid(target,key))
            {
                for(int i=0;i<input.length();i++)
                {
                    Object item=null;
                    try
                    {
                        item = input.get(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if(item!=null&&item instanceof JSONObject)
                    {
                        JSONObject jsonItem=(JSONObject)item;
                        if(IsValid(jsonItem,key))
                        {
                            try
                            {
                                if (target.get(key).toString().equals(jsonItem.get(key).toString()))
                                {
                                    result.put(jsonItem);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return result;
            }
        }
        else
        {
            Log.d(TAG ,"[JObjectAPI]陣列無效");
        }
        return null;
    }

    /**
     * 參數有效時回傳空陣列，否則回傳null
     * @param input 陣列來源
     * @param target 比較Json物件
     * @param keys   Key值陣列
     * @return  回傳陣列
     */
    public static JSONArray GetSameKeyJArray(JSONArray input ,JSONObject target,String[] keys)
    {
        if(keys==null||keys.length<=0||target==null||input==null||input.length()<=0)
        {
            return null;
        }

        return new JSONArray();
    }

    /**
     * 驗證物件是否有效
     *
     * @param input 物件
     * @param key   索引
     * @return  回傳是否有效
     */
    public static boolean IsValid(JSONObject input,String key)
    {
        // Unlike TryValid this calls get() without has(), so a missing key throws, is logged,
        // leaves result null and gives false. A JSON null value still gives true.
        if(key==null||key.isEmpty())
        {
            Log.d(TAG ,"無效key: "+key);
            return false;
        }
        Object result= null;
        if(input==null)
        {
            Log.d(TAG , String.format("[%s]欄位無效",key));
            return false;
        }
        try
        {
            result = input.get(key);
        }
        catch (JSONException e)
        {
            Log.d(TAG ,e.getMessage());
        }
        if(result==null)
        {
            Log.d(TAG , String.format("[%s]欄位無效",key));
            return false;
        }
        else
        {
            return true;
        }
    }
}
