package com.tapdaq.sdk;

/**
 * The ad server's base URLs, paths and query parameter names; toString() gives the text.
 */
enum AdUrls {
    BASE("http://localhost:8080/"),
    TEST_BASE("http://localhost:8080/test/"),
    URL_FETCH_QUEUE_IDS("queue_ids"),
    URL_FETCH_ADS("ads"),
    URL_FETCH_BLOCKED_TARGETING_IDS("blocked_targeting_ids"),
    PARAM_CREATIVE_TYPES("creative_types"),
    PARAM_RESOLUTION("resolution"),
    PARAM_COUNTRY("country"),
    PARAM_OS_VERSION("os_version"),
    PARAM_OS("os"),
    VALUE_OS("android"),
    PARAM_QUEUE_ID("queue_id"),
    PARAM_IDFA("idfa");

    private final String text;

    AdUrls(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
