/*
 * Holds one call's outcome as it passes from background work to the UI: a status, a message, an
 * untyped list and a map of named string values. Each setter returns this, so calls can be
 * chained, e.g. setStatus("ok").addValue("log", text).
 */
package info.rocket.app;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiResult {
    String status;
    String message;
    ArrayList items = null;
    private HashMap<String, String> body = new HashMap<>();

    public String getStatus() {
        return status;
    }

    public ApiResult setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public ArrayList getItems() {
        return items;
    }

    public ApiResult setItems(ArrayList items) {
        this.items = items;
        return this;
    }

    public String getValue(String key) {
        return this.body.get(key);
    }

    /**
     * Throws NumberFormatException when the key is absent, because parseInt gets null, or when the
     * stored text is not an integer.
     */
    public int getIntValue(String key) {
        return Integer.parseInt(this.body.get(key));
    }

    public ApiResult addValue(String key, String value) {
        this.body.put(key, value);
        return this;
    }
}
