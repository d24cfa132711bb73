package app.transfer;

import org.json.JSONObject;

/**
 * Plain stand-in for the remote configuration: there is none, so every JsonConfig value falls back
 * to its default.
 */
public class JsonHolder {
    public static JSONObject getJsonObject() {
        return null;
    }
}
