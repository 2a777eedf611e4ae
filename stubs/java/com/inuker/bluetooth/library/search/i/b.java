// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.search.i;

import com.inuker.bluetooth.library.search.SearchResult;

/** SearchResponse. */
public interface b {

    /** onDeviceFounded */
    void a(SearchResult device);

    /** onSearchCanceled (stopSearch) */
    void b();

    /** onSearchStopped (the search time is over) */
    void c();

    /** onSearchStarted */
    void d();
}
