package me.jalnerel.jalnerel.homekitclient.networking;

public interface AccessoryScannerListener {
    void onScanResultFound(AccessoryScanResult accessoryScanResult);
    void onScanResultRemoved(AccessoryScanResult accessoryScanResult);
    default void onScanError(String errorMessage) { /* Just a default, so that implementation doesn't need to be supplied */ };
}
