/*
 * Holds one flag, testAdvertsEnabled, which is false until its setter changes it.
 */
package com.tapdaq.sdk;

public class TapdaqConfig {
    private boolean testAdvertsEnabled;

    public boolean testAdvertsEnabled() {
        return testAdvertsEnabled;
    }

    public void setTestAdvertsEnabled(final boolean testAdvertsEnabled) {
        this.testAdvertsEnabled = testAdvertsEnabled;
    }
}
