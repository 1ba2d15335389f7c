// Stand-in for the platform's HTTP helper: real HTTP through Apache HttpClient 4. Every call
// returns the answer's body, whatever its status.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    public static CloseableHttpClient wrapperHttpClient(int connectionTimeout, int readTimeout) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(readTimeout).build();
        return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
    }

    public static String get(String url) throws IOException {
        return execute(new HttpGet(url), null, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    /** The body is sent form-encoded. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body,
            int connectionTimeout, int readTimeout) throws IOException {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, header, connectionTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout,
            int readTimeout) throws IOException {
        return execute(withJson(new HttpPost(url), json), header, connectionTimeout, readTimeout);
    }

    public static String putjson(String url, Map<String, String> header, String json) throws IOException {
        return execute(withJson(new HttpPut(url), json), header, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    private static HttpRequestBase withJson(HttpEntityEnclosingRequestBase request, String json) {
        request.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        request.setHeader("Content-Type", "application/json;charset=UTF-8");
        return request;
    }

    private static String execute(HttpRequestBase request, Map<String, String> header, int connectionTimeout,
            int readTimeout) throws IOException {
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
        try (CloseableHttpClient client = wrapperHttpClient(connectionTimeout, readTimeout)) {
            return client.execute(request, response -> response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }
}
