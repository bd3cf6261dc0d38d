/*
 * The one creative type requested; its JSON form is the constant's name.
 */
package com.tapdaq.sdk;

public enum CreativeType {
    INTERSTITIAL_PORTRAIT;

    public String toStringForJSON() {
        return name();
    }
}
