/*
 * Sends a URL-encoded form by POST and returns the whole response body as a string. The single
 * shared instance holds no state between calls.
 */
package com.lanlaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 表单POST请求
 */
public final class HttpPoster {

    private static final HttpPoster instance = new HttpPoster();

    private HttpPoster() {}

    public static HttpPoster getInstance() {
        return instance;
    }

    /**
     * @return 服务器返回的内容
     */
    public String post(String url, String[] keys, String[] values) throws IOException {
        StringBuilder form = new StringBuilder();
        // keys and values are paired by index, and values needs at least as many entries as keys;
        // a null value is sent as empty. Example: keys {a, b} with values {x y, null} gives
        // a=x+y&b=.
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For a 4xx or 5xx status, getInputStream throws IOException, so error bodies are
            // never returned.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs after both success and an exception, so the connection is always released.
            conn.disconnect();
        }
    }
}
