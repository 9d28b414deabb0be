/*
 * Stand-in for Google Play services' one-off task, which no registry serves. The stand-in network
 * manager runs a task at once, so the network, window and update settings are accepted and unused.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    OneoffTask(Builder builder) {
        super(builder.service, builder.tag);
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public Builder setExecutionWindow(long start, long end) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
