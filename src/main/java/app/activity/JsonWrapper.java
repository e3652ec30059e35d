package app.activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

    private JSONObject json;

    /**
     * Any parse failure, including the checked JSONException, is rethrown unchecked, so callers do
     * not declare it.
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


    /**
     * The opt getters do not throw on a missing key. They return false, NaN, 0 or "" for the
     * values and null for an array.
     */
    public boolean getBoolean(String Key) { return this.json.optBoolean(Key); }

    public double getDouble(String Key) { return this.json.optDouble(Key); }

    public int getInt(String Key) { return this.json.optInt(Key); }

    public JSONArray getJSONArray(String Key) { return this.json.optJSONArray(Key); }

    /**
     * A missing or non-object key gives a wrapper around null.
     */
    public JsonWrapper getJSONObject(String Key) { return new JsonWrapper(this.json.optJSONObject(Key)); }

    public String getString(String Key) { return this.json.optString(Key); }

    public boolean optBoolean(String Key) { return getBoolean(Key); }

    public double optDouble(String Key) { return getDouble(Key); }

    public int optInt(String Key) { return getInt(Key); }

    public JSONArray optJSONArray(String Key) { return getJSONArray(Key); }

    public String optString(String Key) { return getString(Key); }

    /**
     * Unlike getJSONObject, a missing or non-object key gives null.
     */
    public JsonWrapper optObject(String Key) {
        JSONObject obj = this.json.optJSONObject(Key);
        return obj == null ? null : new JsonWrapper(obj);
    }


    public JsonWrapper putDouble(String Key, double doubleValue) throws JSONException {
        // JSONObject.put throws on NaN, so a NaN value is skipped and the key stays absent.
        if(!Double.isNaN(doubleValue)) {
            this.json.put(Key, doubleValue);
        }

        return this;
    }

    public JsonWrapper putInt(String Key, int intValue) throws JSONException {
        this.json.put(Key, intValue);
        return this;
    }

    public JsonWrapper putOpt(String Key, Object objValue) throws JSONException {
        // When the key or value is null, nothing is stored.
        this.json.putOpt(Key, objValue);
        return this;
    }

    public JsonWrapper putString(String Key, String stringValue) throws JSONException {
        // Null and empty strings are left out instead of being written as empty values.
        if(stringValue != null && !stringValue.equals("")) {
            this.json.putOpt(Key, stringValue);
        }

        return this;
    }

    public JsonWrapper putBoolean(String Key, boolean boolVal) throws JSONException {
        this.json.put(Key, boolVal);
        return this;
    }



    public JSONObject toJSONObject() { return this.json; }

    public String toString() { return this.json.toString(); }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
