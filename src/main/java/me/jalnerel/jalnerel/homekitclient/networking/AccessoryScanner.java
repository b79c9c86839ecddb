package me.jalnerel.jalnerel.homekitclient.networking;

/**
 * AccessoryScanner is responsible for searching for Accessories given a particular network type. It
 * passes data it finds through a AccessoryScannerListener.
 */
public abstract class AccessoryScanner {

    // Listener to respond to results from scanning
    protected AccessoryScannerListener accessoryScannerListener;

    public abstract void startScanning();

    public abstract void stopScanning();

    /**
     * Sets a listener for results from scanning
     * @param accessoryScannerListener
     */
    public void setAccessoryScannerListener(AccessoryScannerListener accessoryScannerListener) {
        this.accessoryScannerListener = accessoryScannerListener;
    }

    protected void accessoryScanResultFound(final AccessoryScanResult accessoryScanResult) {
        if (this.accessoryScannerListener != null) {
             this.accessoryScannerListener.onScanResultFound(accessoryScanResult);
        }
    }

    protected void accessoryScanResultLost(final AccessoryScanResult accessoryScanResult) {
        if (this.accessoryScannerListener != null) {
             this.accessoryScannerListener.onScanResultRemoved(accessoryScanResult);
        }
    }

}
