/*
 * Sends blocking HTTP requests with the Apache client and returns the whole response body as text.
 * Both request methods build a fresh client from the shared factory, so every call gets the same
 * 60-second limits, then read the body line by line into one string. The body is returned whatever
 * the HTTP status, so callers must interpret it themselves. Because the calls block, they belong
 * off the main thread.
 */
package com.selrolia.offlinefruitvegpos.online;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomHttpClient {
    /**
     * Milliseconds, so 60000 is 60 seconds, applied to three separate limits below.
     */
    public static final int HTTP_TIMEOUT = 60000;

    /**
     * A new client is built on every call, so no connection or cookie state carries over between
     * requests.
     */
    private static HttpClient getHttpClient(){
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams httpParams = httpClient.getParams();
        // The first limit is for opening the connection, and the second is for the longest wait
        // between received data while reading.
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams,HTTP_TIMEOUT);
        // This limit is for waiting to obtain a connection from the client's connection manager.
        ConnManagerParams.setTimeout(httpParams,HTTP_TIMEOUT);
        return httpClient;
    }

    /**
     * Sends the pairs as a form-encoded POST body and returns the response text; any network or
     * protocol error is thrown to the caller.
     */
    public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
        BufferedReader in = null;
        try {
            HttpClient client = getHttpClient();
            HttpPost request = new HttpPost(url);
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
            request.setEntity(formEntity);
            HttpResponse response = client.execute(request);
            in = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";

            // readLine strips each line ending and the platform separator is appended instead, so
            // a non-empty result always ends with one, e.g. "a\r\nb" becomes "a\nb\n" on Android.
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            String result = sb.toString();
            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as the POST path, with an optional bearer token.
     */
    public static String executeHttpGet(String url,String token) throws Exception {
        BufferedReader in = null;
        try {
            // The full URL, including any query string, is written to the log.
            Log.i("executeHttpGet","URL :: "+url);

            HttpClient client = getHttpClient();
            HttpGet request = new HttpGet();

            // Trimmed first because the URI parser rejects surrounding spaces with a
            // URISyntaxException.
            request.setURI(new URI(url.trim()));

            // A null or empty token sends the request with no Authorization header at all.
            if (token != null && token.length() > 0) {
                request.setHeader("Authorization", "Bearer " + token);
            }

            HttpResponse response = client.execute(request);
            in = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";

            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            String result = sb.toString();
            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
