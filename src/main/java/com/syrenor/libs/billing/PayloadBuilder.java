package com.syrenor.libs.billing;

import java.util.Map;

/**
 * Gives the custom data sent with each receipt verification request.
 */
public interface PayloadBuilder {

    PayloadBuilder EMPTY = new PayloadBuilder() {
        @Override
        public Map<String, String> onPayloadRequested() {
            return null;
        }
    };

    Map<String, String> onPayloadRequested();
}
