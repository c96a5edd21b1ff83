/*
 * Builds the device part of an incident report. of wraps a new DeviceSecurityInfo, or null where
 * constructing one fails. toJson copies thirteen of its readings into a JSONObject keyed by
 * BaseEventReport and BaseReport constants. A null info yields an empty object, so reports still
 * build where the readings are unavailable.
 */
package com.zallador.talsec.security;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's security state in a report, from {@link DeviceSecurityInfo}; empty where that can't be had.
 */
public final class DeviceState {
    public final DeviceSecurityInfo info;

    public DeviceState(DeviceSecurityInfo info) {
        this.info = info;
    }

    /** The state of this device; {@link DeviceSecurityInfo} throws while its hidden strings can't be decoded. */
    public static DeviceState of(Context context) {
        try {
            return new DeviceState(new DeviceSecurityInfo(context));
        } catch (LinkageError | RuntimeException e) {
            return new DeviceState(null);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        if (info == null) {
            // Returning early keeps every getter call below behind the null check.
            return result;
        }
        // Each getter is called once per toJson, in this order, and a JSONException from any put
        // propagates to the caller.
        result.put(BaseEventReport.firstConstant, info.getHookStatus());
        result.put(BaseEventReport.secondConstant, info.getHardwareStatus());
        result.put(BaseEventReport.thirdConstant, info.getSecurityPatch());
        result.put(BaseEventReport.fourthConstant, info.getFirstSystemProperty());
        result.put(BaseEventReport.fifthConstant, info.getSecondSystemProperty());
        result.put(BaseEventReport.sixthConstant, info.getThirdSystemProperty());
        result.put(BaseEventReport.seventhConstant, info.getFileCheck());
        result.put(BaseEventReport.eighthConstant, info.getReflectionResultA());
        result.put(BaseEventReport.ninthConstant, info.getReflectionResultB());
        result.put(BaseEventReport.tenthConstant, info.getGlobalFlagAsString());
        result.put(BaseReport.textA, info.isPlayServicesAvailable());
        result.put(BaseReport.textB, info.isSpecialPackageInstalled());
        result.put(BaseReport.textC, info.getDeviceInfo());
        return result;
    }
}
