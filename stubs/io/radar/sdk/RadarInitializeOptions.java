package io.radar.sdk;

/**
 * Stand-in for the Radar SDK (stubs/): what Radar.initialize is set up with.
 */
public class RadarInitializeOptions {
    final String publishableKey;
    final RadarReceiver receiver;

    private RadarInitializeOptions(String publishableKey, RadarReceiver receiver) {
        this.publishableKey = publishableKey;
        this.receiver = receiver;
    }

    public static final class Builder {
        private String publishableKey;
        private RadarReceiver receiver;

        public Builder publishableKey(String publishableKey) {
            this.publishableKey = publishableKey;
            return this;
        }

        public Builder radarReceiver(RadarReceiver receiver) {
            this.receiver = receiver;
            return this;
        }

        /**
         * The provider and the fraud flag are dropped here, while the Radar SDK applies them.
         */
        public Builder locationProvider(Radar.RadarLocationServicesProvider provider) {
            return this;
        }

        public Builder fraud(boolean fraud) {
            return this;
        }

        public RadarInitializeOptions build() {
            return new RadarInitializeOptions(publishableKey, receiver);
        }
    }
}
