// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.packages;

public class SKPackage {
    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
