/*
 * Turns a PackageInfo into a JSONObject with three entries under the JsonPayload keys; a null
 * package yields an empty object rather than an error.
 */
package com.zallador.talsec.security;

import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's package in a report.
 */
public final class ProviderSerializer {

    public JSONObject toJson(PackageInfo packageInfo) throws JSONException {
        JSONObject result = new JSONObject();
        if (packageInfo != null) {
            result.put(JsonPayload.emptyStringOne, packageInfo.packageName);
            // A null versionName leaves this key out, because JSONObject.put with a null value
            // removes the mapping.
            result.put(JsonPayload.emptyStringTwo, packageInfo.versionName);
            // getLongVersionCode needs API level 28 or newer.
            result.put(JsonPayload.emptyStringThree, packageInfo.getLongVersionCode());
        }
        return result;
    }
}
