package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's package in a report.
 */
public final class ProviderSerializer {

    public JSONObject toJson(PackageInfo provider) throws JSONException {
        JSONObject result = new JSONObject();
        if (provider != null) {
            result.put(JsonPayload.emptyStringOne, provider.packageName);
            result.put(JsonPayload.emptyStringTwo, provider.versionName);
            result.put(JsonPayload.emptyStringThree, provider.getLongVersionCode());
        }
        return result;
    }
}
