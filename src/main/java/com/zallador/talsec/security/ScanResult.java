/*
 * Holds one result built from a title, tag, label and a ConfigHolder.ConfigData, keeping the
 * arrays that the config's getters return for allowed package names, trusted signatures and
 * alternative stores. Alternative stores fall back to an empty array when the config returns null,
 * and primary is the first trusted signature, or null when there are none.
 */
package com.zallador.talsec.security;

public class ScanResult {

    public final String title;
    public final String[] allowedPackageNames;

    public final String tag;
    public final String[] trustedSignatures;
    public final String[] alternativeStores;
    public final String label;
    public final String primary;

    public ScanResult(String title, ConfigHolder.ConfigData configData, String tag, String label) {
        this.title = title;
        this.allowedPackageNames = configData.getAllowedPackageNames();

        this.tag = tag;
        this.trustedSignatures = configData.getTrustedSignatures();
        this.alternativeStores = (configData.getAlternativeStores() == null) ? new String[0] : configData.getAlternativeStores();
        this.label = label;

        // trustedSignatures is dereferenced here, so a config that returns null signatures makes
        // the constructor throw NullPointerException.
        this.primary = trustedSignatures.length > 0 ? trustedSignatures[0] : null;
    }

    public String[] getAllowedPackageNames() {
        return allowedPackageNames;
    }
    public String[] getTrustedSignatures() {
        return trustedSignatures;
    }
    public String[] getAlternativeStores() {
        return alternativeStores;
    }
    public String getLabel() {
        return label;
    }
    public String getTitle() {
        return title;
    }
    public String getPrimary() { return primary; }
    public String getTag() {
        return tag;
    }
}
