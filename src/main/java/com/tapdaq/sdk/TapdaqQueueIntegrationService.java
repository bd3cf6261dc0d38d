package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad server's three fetches; each gives null when nothing usable comes back.
 */
interface TapdaqQueueIntegrationService {

    JSONObject fetchQueueIds(String tapdaqAppId, List<CreativeType> supportedCreativeTypes,
                             String deviceResolution, String deviceCountry, String osVersion);

    JSONObject fetchAdQueue(String tapdaqAppId, String queueId);

    JSONArray fetchBlockedTargetingIds(String tapdaqAppId, String IDFA);
}
