// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve.
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

/** Hears a search start, find devices and end. */
public interface SearchResponse {

    void onDeviceFounded(SearchResult device);

    /** The search was ended by stopSearch. */
    void onSearchCanceled();

    /** The search time is over. */
    void onSearchStopped();

    void onSearchStarted();
}
