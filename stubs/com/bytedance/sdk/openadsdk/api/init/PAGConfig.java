/*
 * Stand-in for the Pangle SDK's init configuration builder: child-directed, GDPR consent and
 * debug log settings.
 */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public static class Builder {
        int childDirected = -1;
        int gdprConsent = -1;
        boolean debugLog;

        public Builder setChildDirected(int value) {
            childDirected = value;
            return this;
        }

        public Builder setGDPRConsent(int value) {
            gdprConsent = value;
            return this;
        }

        public Builder debugLog(boolean value) {
            debugLog = value;
            return this;
        }
    }
}
