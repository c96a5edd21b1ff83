/*
 * Gathers the manufacturer, model, OS release and configured locales into a fresh JSONObject on
 * each collect call, keyed by BaseReport constants.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's make, model and locale.
 */
public final class DeviceInfoProvider {
    public final Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public JSONObject collect() {
        JSONObject result = new JSONObject();
        // The puts run in order, so a failure keeps earlier keys and skips later ones.
        try {
            result.put(BaseReport.textD, Build.MANUFACTURER);
            result.put(BaseReport.textE, Build.MODEL);
            result.put(BaseReport.textF, Build.VERSION.RELEASE);
            // All configured locales are joined as comma-separated language tags, not only the
            // first.
            result.put(BaseReport.textG, context.getResources().getConfiguration().getLocales().toLanguageTags());
        } catch (JSONException e) {
            // a key the JSON refuses leaves the rest as collected
        }
        // The object comes back empty only where the first put fails.
        return result;
    }
}
