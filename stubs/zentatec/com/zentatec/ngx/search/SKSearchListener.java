// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

import java.util.List;

public interface SKSearchListener {
    void onReceivedSearchResults(List<SKSearchResult> results, boolean isActive);
}
