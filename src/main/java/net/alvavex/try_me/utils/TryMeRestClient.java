/*
 * Sends JSON or form requests to the service base URL through one shared asynchronous HTTP client
 * and passes results to the caller's response handler. Each verb method without a token first
 * reapplies the timeout, retry and language settings, then puts the base URL in front of the
 * relative path. Each token overload adds an X-API-Token header to the shared client and then
 * calls the matching plain method, so the header lives on the client, not on one request.
 */
package net.alvavex.try_me.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import net.alvavex.try_me.Application;

public class TryMeRestClient {
    private static final String BASE_URL = Application.SERVICE_URL;
    private static final String LANGUAGE = "th";
    private static final String CONTENT_TYPE = "application/json";
    /**
     * Ten seconds in milliseconds: 10 * 1000 = 10000.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int MAX_RETRIES = 10;

    /**
     * Shared by all methods and callers, so headers and settings set for one request carry over to
     * later ones, and cancelRequest stops all of them together.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    /**
     * Runs before each request and writes the same values every time.
     */
    private static void setOptions(){
        asyncHttpClient.setTimeout(CONNECTION_TIMEOUT);
        asyncHttpClient.setMaxRetriesAndTimeout(MAX_RETRIES, CONNECTION_TIMEOUT);
        asyncHttpClient.addHeader("Accept-Language", LANGUAGE);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        setOptions();
        asyncHttpClient.get(Application.instance.getApplicationContext(), getAbsoluteUrl(url), params, responseHandler);
    }

    public static void get(String url, RequestParams params, String token, AsyncHttpResponseHandler responseHandler){
        // Nothing in this class removes this header, so requests sent later through any overload
        // still carry this token.
        asyncHttpClient.addHeader("X-API-Token", token);
        get(url, params, responseHandler);
    }

    /**
     * Sends the JSON string entity as the body of a GET, labelled application/json.
     */
    public static void get(String url, StringEntity params, AsyncHttpResponseHandler responseHandler){
        setOptions();
        asyncHttpClient.get(Application.instance.getApplicationContext(), getAbsoluteUrl(url), params, CONTENT_TYPE, responseHandler);
    }

    public static void get(String url, StringEntity params, String token, AsyncHttpResponseHandler responseHandler){
        asyncHttpClient.addHeader("X-API-Token", token);
        get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        setOptions();
        asyncHttpClient.post(Application.instance.getApplicationContext(), getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, String token, AsyncHttpResponseHandler responseHandler){
        asyncHttpClient.addHeader("X-API-Token", token);
        post(url, params, responseHandler);
    }

    public static void post(String url, StringEntity params, AsyncHttpResponseHandler responseHandler){
        setOptions();
        asyncHttpClient.post(Application.instance.getApplicationContext(), getAbsoluteUrl(url), params, CONTENT_TYPE, responseHandler);
    }

    public static void post(String url, StringEntity params, String token, AsyncHttpResponseHandler responseHandler){
        asyncHttpClient.addHeader("X-API-Token", token);
        post(url, params, responseHandler);
    }

    public static void put(String url, StringEntity params, AsyncHttpResponseHandler responseHandler){
        setOptions();
        asyncHttpClient.put(Application.instance.getApplicationContext(), getAbsoluteUrl(url), params, CONTENT_TYPE, responseHandler);
    }

    public static void put(String url, StringEntity params, String token, AsyncHttpResponseHandler responseHandler){
        asyncHttpClient.addHeader("X-API-Token", token);
        put(url, params, responseHandler);
    }

    public static void delete(String url, AsyncHttpResponseHandler responseHandler){
        setOptions();
        // Unlike the other verbs, this call passes no context and sends an empty parameter set.
        asyncHttpClient.delete(getAbsoluteUrl(url), new RequestParams(), responseHandler);
    }

    public static void delete(String url, String token, AsyncHttpResponseHandler responseHandler){
        asyncHttpClient.addHeader("X-API-Token", token);
        delete(url, responseHandler);
    }

    /**
     * Wraps a JSON text as a request body for the StringEntity overloads.
     */
    public static StringEntity getEntity(String params){
        return new StringEntity(params, ContentType.APPLICATION_JSON);
    }

    public static void cancelRequest(){
        // Passing true lets requests that are already running be interrupted, not only queued
        // ones.
        asyncHttpClient.cancelAllRequests(true);
    }

    private static String getAbsoluteUrl(String relativeUrl){
        // Plain concatenation with no separator added: a base ending in a slash plus "items" gives
        // base/items, so the relative path must supply any slash the base lacks.
        return BASE_URL + relativeUrl;
    }
}
