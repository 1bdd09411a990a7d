// Stand-in for the junk-scan SDK (com.garbage), which no registry serves. All calls arrive on the
// main thread, each carrying the version of the scan they belong to, in this order:
// onScanStart, then per section (1 cache, 2 apk, 3 residual, 4 ad, 5 memory) any number of
// onSucScanOnePath / onJunkDataUpdate and one onScanSectionEnd, then onScanEnd. A scan stopped by
// JunkScanManager.stopAllJob (or replaced by a new one) ends with onScanInterrupted instead.
package com.garbage.api;

public interface JunkScanManagerListener {
    void onScanStart(int scanVersion);

    void onSucScanOnePath(int scanVersion, String path);

    void onJunkDataUpdate(int scanVersion, int section);

    void onScanSectionEnd(int scanVersion, int section);

    void onScanEnd(int scanVersion);

    void onScanInterrupted(int scanVersion);
}
