package com.syrenor.libs.billing;

/**
 * Gives the player id sent with each receipt verification request.
 */
public interface CustomPlayerIdProvider {

    CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider() {
        @Override
        public String onCustomPlayerIdRequested() {
            return null;
        }
    };

    String onCustomPlayerIdRequested();
}
