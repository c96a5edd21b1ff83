/*
 * A Parcelable that pairs a flagged package's PackageInfo with its reason, so a list of them can
 * travel in an Intent extra. writeToParcel writes the package and then the reason, and
 * createFromParcel must read them back in that same order.
 */
package com.zallador.talsec_security.security.api;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed app that the package check flagged, and why; sent to the app in the threat broadcast.
 */
public final class DetectedApp implements Parcelable {
    public final PackageInfo packageInfo;
    public final String reason;

    public DetectedApp(PackageInfo packageInfo, String reason) {
        this.packageInfo = packageInfo;
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(packageInfo, flags);
        dest.writeString(reason);
    }

    public static final Creator<DetectedApp> CREATOR = new Creator<DetectedApp>() {
        @Override
        public DetectedApp createFromParcel(Parcel source) {
            // PackageInfo's class loader is given to readParcelable so that the nested object can
            // be recreated.
            return new DetectedApp(source.readParcelable(PackageInfo.class.getClassLoader()),
                    source.readString());
        }

        @Override
        public DetectedApp[] newArray(int size) {
            return new DetectedApp[size];
        }
    };
}
