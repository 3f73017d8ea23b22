// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKMaps;

public class SKMapInternationalizationSettings {
    public enum SKMapInternationalizationOption { MAP_INTERNATIONALIZATION_OPTION_INTL, MAP_INTERNATIONALIZATION_OPTION_LOCAL }

    private SKMaps.SKLanguage primaryLanguage;
    private SKMaps.SKLanguage fallbackLanguage;
    private boolean showBothLabels;
    private boolean backupTranslit;
    private SKMapInternationalizationOption firstLabelOption;
    private SKMapInternationalizationOption secondLabelOption;

    public void setPrimaryLanguage(SKMaps.SKLanguage language) {
        primaryLanguage = language;
    }

    public void setFallbackLanguage(SKMaps.SKLanguage language) {
        fallbackLanguage = language;
    }

    public void setShowBothLabels(boolean show) {
        showBothLabels = show;
    }

    public void setBackupTranslit(boolean translit) {
        backupTranslit = translit;
    }

    public void setFirstLabelOption(SKMapInternationalizationOption option) {
        firstLabelOption = option;
    }

    public void setSecondLabelOption(SKMapInternationalizationOption option) {
        secondLabelOption = option;
    }
}
