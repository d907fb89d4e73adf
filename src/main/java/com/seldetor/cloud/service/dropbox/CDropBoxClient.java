package com.seldetor.cloud.service.dropbox;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Plain HTTP calls to Dropbox that its SDK does not make, such as the long-poll of the delta feed.
 */
public class CDropBoxClient {
    /**
     * Key in the app's default SharedPreferences: a base URL ("http://host:port") that takes the
     * place of the scheme, host and port of every request, so that a stand-in server on this
     * machine answers. Requests go to the URL as given while it is unset.
     */
    public static final String NOTIFY_SERVER_SETTING = "dropbox_notify_url";

    private static final int CONNECT_TIMEOUT = 30000;
    /** Longer than the longest long-poll (the server holds it up to 480 s). */
    private static final int READ_TIMEOUT = 600000;

    /**
     * Sends a GET with the queries URL-encoded and returns the response body. Blocks for as long
     * as the server holds the request, so call it off the main thread. A failed connection or an
     * answer other than 200 throws IllegalStateException, so a polling caller waits before it
     * tries again.
     */
    public static String sendGetRequest(String url, List<NameValuePair> queries) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String server = PreferenceManager.getDefaultSharedPreferences(CManager.INSTANCE.getContext())
                    .getString(NOTIFY_SERVER_SETTING, null);
            if (!TextUtils.isEmpty(server)) {
                target = new URL(server + target.getFile());
            }
            if (queries != null && !queries.isEmpty()) {
                target = new URL(target + "?" + URLEncodedUtils.format(queries, "UTF-8"));
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + target.getHost());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            input.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
