/*
 * Talks to the key server over HTTP with OkHttp: login posts the configured credentials,
 * getGlamKeys fetches one page of keys, and logout ends the session. The constructor installs a
 * cookie manager that accepts all cookies, so the session cookie returned by login is sent with
 * the later key and logout requests. The calls therefore need the order login, then any number of
 * getGlamKeys pages, then logout. Failures are reported through logging and a false or null
 * result.
 */
package com.elranix.dbp.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.persistence.dto.glam.GlamKeyDto;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 *
 * GlamClient handles login, key retrieval and logout against the Glam key server.
 *
 */
public class GlamClient {

    protected final Log logger = LogFactory.getLog(getClass());

    private ConfigAttributes configAttributes;

    private OkHttpClient client;

    CookieManager cookieManager;

    /**
     * Glam connect class
     *
     */
    public GlamClient(OkHttpClient client, ConfigAttributes configAttributes) {
        this.client = client;
        this.configAttributes = configAttributes;
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // The handler is set on the caller's client object itself, so any other code sharing that
        // client also shares this cookie store.
        client.setCookieHandler(cookieManager);
    }

    // Login
    public Boolean login() {
        RequestBody formBody = new FormEncodingBuilder().add("username", configAttributes.getKeyServerUsername())
                .add("password", configAttributes.getKeyServerPassword()).build();

        try {
            logger.debug(new StringBuilder("URL : ").append(configAttributes.getKeyServerUrl()).append("/glamservice/login").toString());
            // Request.Builder.url throws IllegalArgumentException for a malformed base URL, and
            // the outer catch turns that into false.
            Request request = new Request.Builder()
                    .url(configAttributes.getKeyServerUrl() + "/glamservice/login")
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // isSuccessful accepts only 2xx codes; for any other code the body is closed to
                // release the connection before returning false.
                if (!response.isSuccessful()) {
                    logger.error(new StringBuilder("Authentication failed with with Unexpected code : ").append(response).toString());
                    response.body().close();
                    return false;

                }
                else {
                    // The message is built before debug() is called, so the body is read, and
                    // thereby closed, even when debug logging is off.
                    logger.debug(new StringBuilder("Logged on to Glam server, response was : ").append(response.body().string()).toString());
                }
            }
            catch (IOException e) {
                logger.error("Could not log on to Glam server");
                return false;
            }

        }
        catch (IllegalArgumentException e) {
            logger.error("Url could not be used for connecting to glam server");
            return false;
        }
        return true;

    }

    //Get Keys
    public List<GlamKeyDto> getGlamKeys(int limit, int offset) {

        // Null is the failure signal on every path here (bad status, I/O error, decode error or
        // bad URL), so callers must test for it before using the list.
        try {
            logger.debug(new StringBuilder("URL : ").append(configAttributes.getKeyServerUrl()).append("/glamservice/key?limit=").append(limit).append("&offset=").append(offset).toString());

            // With limit 100 and offset 200 this requests
            // .../glamservice/key?limit=100&offset=200, carrying the session cookie from login.
            Request request = new Request.Builder()
                    .url(configAttributes.getKeyServerUrl() + "/glamservice/key?limit=" + limit + "&offset=" + offset)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    logger.error(new StringBuilder("Retrieving keys failed with Unexpected code : ").append(response).toString());
                    response.body().close();
                    return null;
                }
                else {
                    // The response body is MessagePack encoded
                    ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                    // The anonymous subclass keeps the full generic type at runtime, letting
                    // Jackson build the nested GlamResult, PaginationList and GlamKeyDto objects.
                    TypeReference<GlamResult<PaginationList<GlamKeyDto>>> typeRef = new TypeReference<GlamResult<PaginationList<GlamKeyDto>>>() {
                    };
                    try {
                        // If the reply has no result field, getResult() is null and the
                        // NullPointerException is caught below, so the caller gets null just as
                        // for a decoding error.
                        GlamResult<PaginationList<GlamKeyDto>> result = objectMapper.readValue(response.body().byteStream(), typeRef);
                        return result.getResult().getList();

                    }
                    catch (Exception e) {
                        logger.error(new StringBuilder("Could not get keys from Glam server, exception reason ").append(e).toString());
                        return null;
                    }
                }
            }
            catch (IOException e) {
                logger.error("Could not get keys from Glam server");
                return null;
            }

        }
        catch (IllegalArgumentException e) {
            logger.error("Url could not be used for retrieving keys from glam server");
            return null;
        }


    }

    // Logout
    public void logout() {
        RequestBody formBody = new FormEncodingBuilder().build();

        try {
            logger.info(new StringBuilder("URL : ").append(configAttributes.getKeyServerUrl()).append("/glamservice/login").toString());
            // Logout sends DELETE with an empty form body to the same login path that login POSTs
            // to.
            Request request = new Request.Builder()
                    .url(configAttributes.getKeyServerUrl() + "/glamservice/login")
                    .delete(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // Failures are only logged and the method returns normally either way, so callers
                // cannot tell whether the server session ended.
                if (!response.isSuccessful()) {
                    logger.error(new StringBuilder("Authentication clear failed with Unexpected code : ").append(response).toString());
                    response.body().close();
                }
                else {
                    logger.debug(new StringBuilder("Logged out of Glam server, response was : ").append(response.body().string()).toString());
                }

            }
            catch (IOException e) {
                logger.error("Could not log out of Glam server");
            }

        }
        catch (IllegalArgumentException e) {
            logger.error("Url could not be used for disconnecting the glam server");
        }

    }


}
