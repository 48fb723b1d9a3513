/*
 * Wraps a license response parsed as JSON and reads single fields from it. Text that fails to
 * parse becomes an empty object. Each getter catches JSONException and returns its default (false,
 * null or 0), so no getter throws on a missing or mistyped field.
 */
package zms;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo {
    private JSONObject json;

    public LicenseInfo(String jsonText) {
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException ex) {
            // Falling back to an empty object keeps json non-null, so the getters need no null
            // checks.
            json = new JSONObject();
        }
    }

    public boolean isActivated() {
        boolean value = false;
        try {
            value = json.getBoolean("");
        } catch (JSONException ignored) { }
        return value;
    }

    /**
     * Returns null when "lkey" is missing or cannot be read as a string.
     */
    public String getLicenseKey() {
        String value = null;
        try {
            value = json.getString("lkey");
        } catch (JSONException ignored) { }
        return value;
    }

    public int getRemainingDays() {
        int value = 0;
        try {
            value = json.getInt("");
        } catch (JSONException ignored) { }
        return value;
    }

    public boolean isLifetime() {
        boolean value = false;
        try {
            value = json.getBoolean("");
        } catch (JSONException ignored) { }
        return value;
    }
}
