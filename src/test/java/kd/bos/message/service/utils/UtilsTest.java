/*
 * Exercises HttpClientUtil, MessageUtils and AccessTokenUtils through their static calls. The two
 * HTTP tests run against local servers bound to port 0 so the OS picks a free port: one goes
 * through TestSupport's Endpoint, which records each request it receives, and the other through a
 * bare HttpServer that writes a gzip body. The remaining tests call the helpers directly and
 * compare the maps and strings they return.
 */
package kd.bos.message.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;

class UtilsTest {
    @Test
    void postSendsParamsInTheQueryAndReadsPlainAnswers() throws Exception {
        try (Endpoint endpoint = new Endpoint()) {
            endpoint.answer("/api", "plain answer");
            Map<String, Object> params = new HashMap<>();
            params.put("a", "1 2");
            // A null-valued parameter is included on purpose; the query assertion below expects
            // only a=1+2, so null entries must be left out.
            params.put("skipped", null);
            String answer = HttpClientUtil.post(endpoint.url() + "/api", Collections.singletonMap("X-Token", "t"), params, 1000, 1000);
            assertEquals("plain answer", answer);
            Request request = endpoint.to("/api").get(0);
            assertEquals("POST", request.method);
            // The space in "1 2" arrives form-encoded as a plus sign.
            assertEquals("a=1+2", request.query);
            assertEquals("t", request.header("X-Token"));
            // A path with no registered answer gives an empty string rather than an exception, and
            // null headers and params are accepted.
            assertEquals("", HttpClientUtil.post(endpoint.url() + "/missing", null, null, 1000, 1000));
        }
    }

    @Test
    void postUnpacksGzipAnswers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gz", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 makes the server send a chunked body, so the client finds the end from
            // the stream rather than from a Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write("line one\nline two".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gz";
            // The expected text has no newline, so the lines of the unpacked body come back joined
            // with nothing between them.
            assertEquals("line oneline two", HttpClientUtil.post(url, null, null, 1000, 1000));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void resultsAndPhonesAreWrapped() {
        Map<String, Object> success = MessageUtils.wrapResult("success");
        // The text "success" gives code "0". Other text, such as "appKey=x ip=y" below, is a
        // failure with code "400". Both descriptions get the same fixed prefix.
        assertEquals(true, success.get("result"));
        assertEquals("0", success.get("code"));
        assertEquals("发送成功。success", success.get("description"));
        Map<String, Object> failure = MessageUtils.wrapResult("appKey=x ip=y");
        assertEquals("400", failure.get("code"));
        assertEquals("发送失败。appKey=x ip=y", failure.get("description"));
        Map<String, Object> coded = MessageUtils.wrapResult("done", "201", true);
        assertEquals(Arrays.asList(true, "201", "done"), Arrays.asList(coded.get("result"), coded.get("code"), coded.get("description")));
        // The two-argument form is a failure that carries a stack trace and a suggestion in place
        // of a description.
        Map<String, Object> hinted = MessageUtils.wrapResult("trace", "hint");
        assertEquals(Arrays.asList(false, "trace", "hint"),
                Arrays.asList(hinted.get("result"), hinted.get("exceptionStacktrace"), hinted.get("suggestTips")));

        // The 86- and +86 prefixes are stripped, 852-12345 gives 12345, and inner dashes go, so
        // 86-138-0000-0002 gives 13800000002. The blank entry, the short 1380000 and the bare 86-
        // do not appear in the result.
        assertEquals(Arrays.asList("13800000000", "13800000001", "12345", "13800000002"),
                MessageUtils.wrapPhones(Arrays.asList("86-13800000000", "+8613800000001", " ", "1380000", "852-12345", "86-138-0000-0002", "86-")));
    }

    @Test
    void weixinDomainPrefersTheChannelsPrivateDomain() {
        // The system property is the fallback domain, used whenever the channel supplies none.
        System.setProperty("weixinqy.domain", "http://wecom.example/");
        MsgChannelInfo channel = new MsgChannelInfo();
        assertEquals("http://wecom.example/", AccessTokenUtils.getWeiXinQyDomain(channel));
        channel.setConfig("{\"privateDomain\":\"http://private.example\"}");
        // A privateDomain in the channel's JSON config wins over the property, and a trailing
        // slash is appended to it.
        assertEquals("http://private.example/", AccessTokenUtils.getWeiXinQyDomain(channel));
        // Config that is not valid JSON falls back to the property instead of failing, and so does
        // a null channel.
        channel.setConfig("{bad");
        assertEquals("http://wecom.example/", AccessTokenUtils.getWeiXinQyDomain(channel));
        assertEquals("http://wecom.example/", AccessTokenUtils.getWeiXinQyDomain(null));
    }
}
