/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble.scan;

/**
 * How long a scan runs; 0 scans until it is cancelled.
 */
public class BleScanRuleConfig {

    private long mScanTimeOut;

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {
        private long mScanTimeOut;

        public Builder setScanTimeOut(long timeOut) {
            mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mScanTimeOut = mScanTimeOut;
            return config;
        }
    }
}
