/*
 * Wraps an org.json JSONObject with lenient getters and chainable setters. Every getter delegates
 * to JSONObject's opt methods, so a missing or mistyped key gives a default (false, NaN, 0, an
 * empty string or null) rather than an exception, and the opt-named methods simply call the
 * get-named ones. Each put method returns this for chaining; NaN doubles and null or empty strings
 * are skipped rather than stored.
 */
package app.activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

    private JSONObject json;

    /**
     * A parse failure's JSONException is rethrown through sneakyThrow, so this constructor
     * declares no checked exception.
     */
    public JsonWrapper(String jsonString) {
        try {
            this.json = new JSONObject(jsonString);
        }
        catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public JsonWrapper(JSONObject obj) {
        this.json = obj;
    }

    public JsonWrapper() {
        this.json = new JSONObject();
    }


    public boolean getBoolean(String key) { return this.json.optBoolean(key); }

    public double getDouble(String key) { return this.json.optDouble(key); }

    public int getInt(String key) { return this.json.optInt(key); }

    public JSONArray getJSONArray(String key) { return this.json.optJSONArray(key); }

    /**
     * Always returns a wrapper, even around a null object when the key is missing; optObject
     * returns null instead so the absence can be tested.
     */
    public JsonWrapper getJSONObject(String key) { return new JsonWrapper(this.json.optJSONObject(key)); }

    public String getString(String key) { return this.json.optString(key); }

    public boolean optBoolean(String key) { return getBoolean(key); }

    public double optDouble(String key) { return getDouble(key); }

    public int optInt(String key) { return getInt(key); }

    public JSONArray optJSONArray(String key) { return getJSONArray(key); }

    public String optString(String key) { return getString(key); }

    /**
     * Unlike getJSONObject, a missing or non-object key gives null.
     */
    public JsonWrapper optObject(String key) {
        JSONObject obj = this.json.optJSONObject(key);
        return obj == null ? null : new JsonWrapper(obj);
    }


    public JsonWrapper putDouble(String key, double doubleValue) throws JSONException {
        // JSONObject.put rejects NaN, and getDouble already returns NaN for a missing key, so
        // skipping it keeps reads consistent.
        if(!Double.isNaN(doubleValue)) {
            this.json.put(key, doubleValue);
        }

        return this;
    }

    public JsonWrapper putInt(String key, int intValue) throws JSONException {
        this.json.put(key, intValue);
        return this;
    }

    public JsonWrapper putOpt(String key, Object objValue) throws JSONException {
        this.json.putOpt(key, objValue);
        return this;
    }

    public JsonWrapper putString(String key, String stringValue) throws JSONException {
        // Null and empty strings are not stored, and getString returns "" for both.
        if(stringValue != null && !stringValue.equals("")) {
            this.json.putOpt(key, stringValue);
        }

        return this;
    }

    public JsonWrapper putBoolean(String key, boolean boolVal) throws JSONException {
        this.json.put(key, boolVal);
        return this;
    }



    /**
     * Returns the wrapped object itself, so changes made through it show in this wrapper.
     */
    public JSONObject toJSONObject() { return this.json; }

    public String toString() { return this.json.toString(); }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
