/*
 * Serializable carrier for map download data: map file URLs, map package names, a meta version
 * string and a meta URL. The lists are stored and returned as the very instances passed in.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

public class ZentatecMapBlueprint implements Serializable {

    private static final long serialVersionUID = 7279428021862259413L;

    private List<String> mapFileUrls;
    private List<String> mapPackageNames;
    private String metaVersionString;
    private String metaUrl;

    public String getMetaVersionString() {
        return metaVersionString;
    }

    public void setMetaVersionString(String v) {
        this.metaVersionString = v;
    }

    public String getMetaUrl() {
        return metaUrl;
    }

    public void setMetaUrl(String v) {
        this.metaUrl = v;
    }

    public List<String> getMapFileUrls() {
        return mapFileUrls;
    }

    public void setMapFileUrls(List<String> v) {
        this.mapFileUrls = v;
    }

    public List<String> getMapPackageNames() {
        return mapPackageNames;
    }

    public void setMapPackageNames(List<String> v) {
        this.mapPackageNames = v;
    }

    /**
     * A static accessor that only returns the serialVersionUID constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
