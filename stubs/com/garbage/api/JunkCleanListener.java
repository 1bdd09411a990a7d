// Stand-in for the junk-scan SDK (com.garbage), which no registry serves. Calls arrive on the main
// thread: onJunkDeletePath for each path (or stopped package) of the row, then onJunkCleanItemEnd.
package com.garbage.api;

public interface JunkCleanListener {
    void onJunkDeletePath(int scanVersion, String path);

    void onJunkCleanItemEnd(int scanVersion);
}
