// Stand-in for the inuker BluetoothKit library (com.inuker.bluetooth:library), which the registry does
// not serve. The app calls it under obfuscated names, which are kept here.
package com.inuker.bluetooth.library.connect.options;

/** Connect retries and timeouts, for the connection and for the service discovery. */
public class BleConnectOptions {

    public final int connectRetry;
    public final int connectTimeout;
    public final int serviceDiscoverRetry;
    public final int serviceDiscoverTimeout;

    private BleConnectOptions(b builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
    }

    /** Builder. */
    public static class b {

        private int connectRetry;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry;
        private int serviceDiscoverTimeout = 30000;

        /** build */
        public BleConnectOptions e() {
            return new BleConnectOptions(this);
        }

        /** setConnectRetry */
        public b f(int retry) {
            connectRetry = retry;
            return this;
        }

        /** setConnectTimeout (ms) */
        public b g(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        /** setServiceDiscoverRetry */
        public b h(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        /** setServiceDiscoverTimeout (ms) */
        public b i(int timeout) {
            serviceDiscoverTimeout = timeout;
            return this;
        }
    }
}
