/*
 * Fetches three kinds of data from the ad server over HTTP GET: queue ids, the ads in one queue,
 * and blocked targeting ids. Each public fetch method builds name/value query pairs and
 * form-encodes them onto a base URL, which depends on the test-advert setting at call time. It
 * then sends the request through getResponse, which authenticates with the app id and repeats the
 * request on a non-2xx status. The reply body is read into one string and parsed as a JSONObject
 * or JSONArray. Network, status, read and parse failures are logged and come back as null, and the
 * sleeps between retries block the calling thread.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TapdaqQueueIntegrationServiceImpl implements TapdaqQueueIntegrationService {
    /**
     * Counts requests, not retries: 3 means the first request plus at most two repeats.
     */
    private static final int MAX_ATTEMPTS = 3;

    @Override
    public @Nullable JSONObject fetchQueueIds(final String tapdaqAppId,
                                              final List<CreativeType> supportedCreativeTypes,
                                              final String deviceResolution,
                                              final String deviceCountry,
                                              final String osVersion) {
        // setup query parameters
        final NameValuePair creativeTypes = createParameterPair(AdUrls.PARAM_CREATIVE_TYPES, getCommaSeparatedString(supportedCreativeTypes));
        final NameValuePair resolution = createParameterPair(AdUrls.PARAM_RESOLUTION, deviceResolution);
        final NameValuePair country = createParameterPair(AdUrls.PARAM_COUNTRY, deviceCountry);
        final NameValuePair androidOsVersion = createParameterPair(AdUrls.PARAM_OS_VERSION, osVersion);
        final NameValuePair osName = createParameterPair(AdUrls.PARAM_OS, AdUrls.VALUE_OS);

        // setup URI
        final List<NameValuePair> parameters = createParameters(creativeTypes, resolution, country, androidOsVersion, osName);
        // The base is read on every call, so toggling test adverts affects the next fetch without
        // rebuilding this object.
        final String queueUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS, parameters);
        // getJsonObject accepts the null that getResponse returns after failures and passes null
        // on.
        return getJsonObject(getResponse(tapdaqAppId, queueUrl));
    }

    @Override
    public @Nullable JSONObject fetchAdQueue(String tapdaqAppId, String queueId) {
        // setup query parameters
        final NameValuePair parameterQueueId = createParameterPair(AdUrls.PARAM_QUEUE_ID, queueId);

        // setup URI
        String fetchAdsUri = getAdBaseUrl() + AdUrls.URL_FETCH_ADS;
        final List<NameValuePair> queueIdUrlParameter = createParameters(parameterQueueId);
        final String adUrlWithParameters = generateUrlWithParameters(fetchAdsUri, queueIdUrlParameter);
        return getJsonObject(getResponse(tapdaqAppId, adUrlWithParameters));
    }

    @Override
    public @Nullable JSONArray fetchBlockedTargetingIds(final String tapdaqAppId, final String IDFA) {
        // setup query parameters
        final NameValuePair parameterIDFA = createParameterPair(AdUrls.PARAM_IDFA, IDFA);

        // setup URI
        String blockedTargetingUri = getAdBaseUrl() + AdUrls.URL_FETCH_BLOCKED_TARGETING_IDS;
        final List<NameValuePair> idfaUrlParameter = createParameters(parameterIDFA);
        final String fetchBlockedTargetingIDsUrlWithParameters = generateUrlWithParameters(blockedTargetingUri, idfaUrlParameter);
        // The body here must be a JSON array; an object body fails in the JSONArray constructor,
        // is logged and yields null.
        return getJsonArray(getResponse(tapdaqAppId, fetchBlockedTargetingIDsUrlWithParameters));
    }

    private @Nullable JSONArray getJsonArray(final HttpResponse response) {
        JSONArray json = null;
        if (response != null) {
            final String stringResponse = getJSONString(response);
            if (stringResponse != null) {
                try {
                    json = new JSONArray(stringResponse);
                } catch (JSONException exception) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", exception);
                }
            }
        }
        return json;
    }

    private @Nullable JSONObject getJsonObject(final HttpResponse response) {
        JSONObject json = null;
        if (response != null) {
            final String stringResponse = getJSONString(response);
            if (stringResponse != null) {
                try {
                    json = new JSONObject(stringResponse);
                } catch (JSONException exception) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", exception);
                }
            }
        }
        return json;
    }

    /**
     * Blocks the calling thread: each non-2xx reply sleeps 10 seconds and then retries, up to
     * MAX_ATTEMPTS requests in all; null when the last fails, on an IOException or an interrupt.
     */
    private @Nullable HttpResponse getResponse(String tapdaqAppId, String queueUrl) {
        HttpResponse response = null;
        final HttpGet get = new HttpGet(queueUrl);

        // The whole app id is Base64-encoded as the Basic credential, with no user:password split;
        // getBytes uses the platform default charset.
        String encodedBytes =  new String(Base64.encode(tapdaqAppId.getBytes(), Base64.NO_WRAP));

        get.setHeader("Authorization", "Basic " + encodedBytes);
        get.setHeader("sdkIdentifier", "android-sdk_2.3.0");

        HttpClient client;
        try {
            client = getNewHttpClient();
            HttpResponse fetched = client.execute(get);
            // Retry call until the status OK received (network issues)
            for (int attempt = 1; !isHttpOk(fetched.getStatusLine()); attempt++) {
                Tapdaq.tapdaq().callbacks().didFailToReachServer();
                // The unread body of a failed reply is released before the same client sends
                // again.
                fetched.getEntity().consumeContent();
                if (attempt == MAX_ATTEMPTS) {
                    return null;
                }
                Log.i("TAPDAQ", "Retrying fetching (will repeat every 10 seconds)");
                Thread.sleep(10 * 1000);
                fetched = client.execute(get);
            }
            response = fetched;
        } catch (IOException exception) {
            Log.e("TAPDAQ", "Failed to fetch from the server.", exception);
        } catch (InterruptedException exception) {
            Log.e("TAPDAQ", "Tapdaq thread was interrupted!)");
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // code further up the stack.
            Thread.currentThread().interrupt();
        }
        return response;
    }

    private @Nullable String getJSONString(HttpResponse response) {
        // Get the response
        final StringBuilder responseStrBuilder = new StringBuilder();
        // Try-with-resources closes the entity stream whether reading ends normally or by
        // IOException.
        try (final InputStream inputStream = response.getEntity().getContent()) {
            final BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String inputStr;
            // readLine strips line terminators, so lines are joined with nothing between them.
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
        } catch (IOException exception) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.", exception);
            return null;
        }
        return responseStrBuilder.toString();
    }

    private BasicNameValuePair createParameterPair(final AdUrls parameterKey,
                                                   final Object parameterValue) {
        // Both key and value go through toString, so the value must be non-null.
        return new BasicNameValuePair(parameterKey.toString(), parameterValue.toString());
    }

    private List<NameValuePair> createParameters(final NameValuePair... parameters) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        return Arrays.asList(parameters);
    }

    private String generateUrlWithParameters(final String baseUrl,
                                             final List<NameValuePair> parameterList) {
        // URLEncodedUtils form-encodes each pair and joins them with '&', so a value of a,b is
        // sent as a%2Cb.
        return baseUrl + "?" + URLEncodedUtils.format(parameterList, "UTF-8");
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different client.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    private String getCommaSeparatedString(List<CreativeType> supportedCreativeTypes) {
        final StringBuilder result = new StringBuilder();
        for (final CreativeType creativeType : supportedCreativeTypes) {
            result.append(creativeType.toStringForJSON());
            result.append(",");
        }
        // For two types the builder holds "x,y," and the substring drops the trailing comma,
        // leaving "x,y".
        return result.substring(0, result.length() - 1);
    }

    /**
     * Provide base url depending whether test adverts are enabled or not
     * @return string with the BASE url
     */
    private String getAdBaseUrl() {
        return Tapdaq.tapdaq().config().testAdvertsEnabled() ? AdUrls.TEST_BASE.toString() : AdUrls.BASE.toString();
    }

    private boolean isHttpOk(final StatusLine responseStatus) {
        final int responseCode = responseStatus.getStatusCode();
        // Both bounds are inclusive, so 200 and 204 pass while 199 and 301 count as failures.
        boolean isOk = 200 <= responseCode && 299 >= responseCode;
        if (!isOk) {
            Log.w("TAPDAQ", "Queue/queue id/blocked targeting id fetching http response code: " + responseCode + " " + responseStatus.getReasonPhrase());
        }
        return isOk;
    }
}
