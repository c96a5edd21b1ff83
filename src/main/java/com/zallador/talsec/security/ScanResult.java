package com.zallador.talsec.security;

public class ScanResult {

    public final String title;
    public final String[] firstList;

    public final String tag;
    public final String[] secondList;
    public final String[] thirdList;
    public final String label;
    public final String primary;

    public ScanResult(String title, ConfigHolder.ConfigData configData, String tag, String label) {
        this.title = title;
        this.firstList = configData.getFirstList();

        this.tag = tag;
        this.secondList = configData.getSecondList();
        this.thirdList = (configData.getThirdList() == null) ? new String[0] : configData.getThirdList();
        this.label = label;

        this.primary = secondList.length > 0 ? secondList[0] : null;
    }

    public String[] getFirstList() {
        return firstList;
    }
    public String[] getSecondList() {
        return secondList;
    }
    public String[] getThirdList() {
        return thirdList;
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
