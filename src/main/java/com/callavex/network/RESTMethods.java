package com.callavex.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON requests to the backend. Each answer is the response body as a JSONObject with the HTTP
 * status added under "responseCode"; a request that fails gets {"responseCode": -1}.
 */
public class RESTMethods {

    private static final String TAG = "RESTMethods";
    private static final int TIMEOUT = 30000;

    public static JSONObject doGet(String url) {
        return request("GET", url, null);
    }

    public static JSONObject doPost(String url, JSONObject body) {
        return request("POST", url, body);
    }

    public static JSONObject doPut(String url, JSONObject body) {
        return request("PUT", url, body);
    }

    public static boolean assertGeneralResponse(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    /** True when the server holds the data sent, so the local file can be deleted. */
    public static boolean assertSynchronizationResponse(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Opens a connection to url; with the system property callavex.server set (for example
     * http://127.0.0.1:8089), to that base in place of the url's scheme and host.
     */
    static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("callavex.server");
        if (server != null && !server.isEmpty()) {
            URL u = new URL(url);
            url = server + u.getFile();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /** The response body of a connection, error responses included. */
    static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static JSONObject request(String method, String url, JSONObject body) {
        JSONObject result;
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (!method.equals("GET")) {
                byte[] data = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int responseCode = connection.getResponseCode();
            String text = readBody(connection).trim();
            connection.disconnect();
            try {
                result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                result = new JSONObject();
            }
            result.put("responseCode", responseCode);
        } catch (IOException | JSONException e) {
            Log.e(TAG, method + " " + url + " failed: " + e);
            result = new JSONObject();
            try {
                result.put("responseCode", -1);
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
