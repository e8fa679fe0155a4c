/*
 * Static helpers for HTTP calls, input checks and one colour. The two HttpURLConnection methods,
 * postForm and httpGet, return null on any failure; getInputStream throws for an error status, so
 * a 4xx or 5xx reply also gives null. The three Apache client methods, postJson,
 * postJsonWithReferer and getText, read the body whatever the status, and return null only when an
 * exception is thrown or, for getText, when there is no entity. Every method blocks, so callers
 * run them off the main thread, as ShareTask does.
 */
package com.ixvelin.myesqng.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Builds a new drawable in the app's primary blue on each call.
     */
    public static ColorDrawable primaryColorDrawable() {
        return new ColorDrawable(Color.parseColor("#1d66ab"));
    }

    /**
     * Joins the lines with no separator and returns "" for a null stream. The stream is closed in
     * finally even if reading fails.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        String result = "";
        if (inputStream != null) {
            StringBuilder sb = new StringBuilder();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } finally {
                inputStream.close();
            }
            result = sb.toString();
            System.out.println("Response***** string is:" + result);
        }

        return result;
    }

    /**
     * Posts formData as the raw request body and returns the reply with each line ending in '\r',
     * or null on failure.
     */
    public static String postForm(String urlStr, String formData) {
        URL connectURL = null;
        String response = null;
        HttpURLConnection conn = null;

        try {
            connectURL = new URL(urlStr);

            conn = (HttpURLConnection) connectURL.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, so formData must already be ASCII,
            // as URL-encoded text is.
            wr.writeBytes(formData);
            wr.flush();
            wr.close();

            //Receive the response from the server
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer buff = new StringBuffer();
            String line = reader.readLine();

            while(line != null) {
                buff.append(line).append('\r');
                line = reader.readLine();
            }

            reader.close();

            response = buff.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Sends data as a UTF-8 JSON body and joins the reply lines with '\r'. Any exception is
     * printed, and null is returned.
     */
    public static String postJson(JSONObject data, String urlString) {
        String result = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlString);
            StringEntity sEntity = new StringEntity(data.toString(), "UTF-8");
            sEntity.setContentType("application/json;charset=UTF-8");
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            sEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            httpPost.setEntity(sEntity);
            httpPost.setHeader("Referer:", "https://portal.example");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buff = new StringBuffer();
            String line = reader.readLine();

            while(line != null) {
                buff.append(line).append('\r');
                line = reader.readLine();
            }

            reader.close();
            result = buff.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null or empty input gives false; otherwise the whole input must match Android's phone
     * pattern.
     */
    public static boolean isPhone(CharSequence input) {
        if (TextUtils.isEmpty(input)) return false;
        Pattern pattern = Patterns.PHONE;
        return pattern.matcher(input).matches();
    }

    public static boolean isEmail(String email) {
        String str="^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Waits at most 5000 ms to connect. The reply comes from readStream, so its lines are joined
     * without separators.
     */
    public static String httpGet(String urlStr) {
        URL connectURL = null;
        String response = null;
        HttpURLConnection conn = null;

        try {
            connectURL = new URL(urlStr);

            conn = (HttpURLConnection) connectURL.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            response = readStream(conn.getInputStream());
            System.out.println("Response is executte get"+response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Works like postJson; only the Referer value differs.
     */
    public static String postJsonWithReferer(JSONObject data, String urlString) {
        String result = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlString);
            StringEntity sEntity = new StringEntity(data.toString(), "UTF-8");
            sEntity.setContentType("application/json;charset=UTF-8");
            httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
            sEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            httpPost.setEntity(sEntity);
            httpPost.setHeader("Referer:", "memberplus");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buff = new StringBuffer();
            String line = reader.readLine();

            while(line != null) {
                buff.append(line).append('\r');
                line = reader.readLine();
            }

            reader.close();
            result = buff.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the whole body trimmed, or null when there is no entity or the request throws.
     */
    public static String getText(String url) {
        String result = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse response;
        try {
            response = client.execute(get);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                result = EntityUtils.toString(entity).trim();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }
}
