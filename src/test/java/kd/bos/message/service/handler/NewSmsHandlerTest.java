/*
 * Tests the new-SMS send path against a local Endpoint that records each request and replies with
 * canned JSON. Each test first writes a newsms channel through channel(), which names a provider
 * and its parameter list. It then calls MessageHandler or ChengweiMessageHandler and checks both
 * the returned map (result, description, data) and the recorded requests. The aliyun provider is
 * reached through MessageHandler over HTTP, while chengwei is reached only through its own
 * handler.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.service.TestSupport;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;

class NewSmsHandlerTest {
    /**
     * A fresh Endpoint is created for each test instance and closed after each test, so no
     * listener outlives its test.
     */
    private final Endpoint provider = new Endpoint();

    @AfterEach
    void stop() {
        provider.close();
    }

    /**
     * Builds the newsms channel JSON with the provider named twice and its parameters under the
     * provider's own key; params must already be comma-joined JSON objects.
     */
    private void channel(String provider, String params) {
        TestSupport.channels("{\"newsms\":{\"newSmsProvider\":\"" + provider + "\",\"mobileappconfig\":{\"newsmsprovider\":\""
                + provider + "\",\"" + provider + "\":[" + params + "]}}}");
    }

    /**
     * Values are spliced in without escaping, so a quote in a name or value would break the
     * channel JSON.
     */
    private static String param(String name, String value) {
        return "{\"paramname\":\"" + name + "\",\"paramvalue\":\"" + value + "\"}";
    }

    /**
     * users maps each plain phone to a user id, and the chengwei test expects id 8 back for
     * 13900000000. The template variables code and name become request fields.
     */
    private static ShortMessageInfo templateSms(String... phones) {
        ShortMessageInfo info = new ShortMessageInfo();
        info.setPhone(Arrays.asList(phones));
        info.setSmsTplCode("SMS_001");
        info.setSmsTplVariable("{\"code\":\"1234\",\"name\":\"Li\"}");
        Map<String, Object> users = new HashMap<>();
        users.put("13812345678", 7L);
        users.put("13900000000", 8L);
        info.setUseridAndPhone(users);
        return info;
    }

    /**
     * Joins the query string and the form body before decoding, so an assertion finds a parameter
     * wherever the request put it.
     */
    private static String decoded(Request request) throws Exception {
        return URLDecoder.decode(request.query + "&" + request.body, "UTF-8");
    }

    @Test
    void aliyunSendsTheTemplateThroughTheSdk() throws Exception {
        channel("aliyun", param("endpoint", provider.url().substring(7)) + "," + param("protocol", "HTTP") + ","
                + param("accesskeyid", "ak") + "," + param("accesskeysecret", "sk") + "," + param("signname", "Sign"));
        provider.answer("/", "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"b1\",\"RequestId\":\"r1\"}");

        // The 86- prefix on the first phone is expected to be gone from PhoneNumbers below.
        Map<String, Object> result = MessageHandler.sendNewShortMessage(templateSms("86-13812345678", "13900000000"), null, null);

        assertEquals(true, result.get("result"), String.valueOf(result));
        Request request = provider.to("/").get(0);
        String sent = decoded(request);
        assertEquals("SendSms", request.header("x-acs-action"));
        assertTrue(request.header("Authorization").contains("ak"), request.header("Authorization"));
        assertTrue(sent.contains("PhoneNumbers=13812345678,13900000000"), sent);
        assertTrue(sent.contains("TemplateCode=SMS_001"), sent);
        assertTrue(sent.contains("TemplateParam={\"code\":\"1234\",\"name\":\"Li\"}"), sent);
        assertTrue(sent.contains("SignName=Sign"), sent);

        // A Code other than OK turns into result false, with the provider's Message appended to
        // the fixed failure prefix.
        provider.answer("/", "{\"Code\":\"isv.BUSINESS_LIMIT_CONTROL\",\"Message\":\"limit reached\",\"RequestId\":\"r2\"}");
        Map<String, Object> refused = MessageHandler.sendNewShortMessage(templateSms("13812345678"), null, "newsms");
        assertEquals(false, refused.get("result"));
        assertEquals("发送失败。limit reached", refused.get("description"));
    }

    @Test
    void otherNewSmsProvidersGetAnEmptyMap() {
        channel("chengwei", param("url", provider.url()));
        // Sending through MessageHandler with chengwei configured returns an empty map and makes
        // no request at all.
        assertEquals(Collections.emptyMap(), MessageHandler.sendNewShortMessage(templateSms("13812345678"), null, null));
        assertEquals(0, provider.requests.size());
    }

    @Test
    void chengweiSendsOneTokenSignedPostPerPhone() {
        // The KEY parameter carries both a plain and an encrypted value; the token check below
        // shows that the encrypted one, k3y, is used.
        channel("chengwei", param("url", provider.url() + "/cw") + "," + param("id", "acct")
                + ",{\"paramname\":\"KEY\",\"paramvalue\":\"plain\",\"paramvalueencrypt\":\"k3y\"}");
        // Answers each request by its body: the second phone gets sendStatus 2 and the first gets
        // sendStatus 1, so exactly one of the two posts fails.
        provider.answer("/cw", request -> JSONObject.parseObject(request.body).getString("mobile").equals("13900000000")
                ? "{\"code\":0,\"data\":{\"sendStatus\":\"2\"}}" : "{\"code\":0,\"data\":{\"sendStatus\":\"1\"}}");

        Map<String, Object> result = ChengweiMessageHandler.sendChengweiShortMessage(MsgServiceCache.getMsgChannel("newsms"),
                templateSms("13812345678", "13900000000"), null);

        // One failed phone makes the whole result false; data maps the failing user's id (8, from
        // templateSms) to its phone.
        assertEquals(false, result.get("result"));
        assertEquals(Collections.singletonMap("8", "13900000000"), result.get("data"));
        assertEquals("13900000000 send fail!", result.get("description"));
        assertEquals(2, provider.to("/cw").size());
        Request first = provider.to("/cw").get(0);
        assertEquals("acct", first.header("id"));
        // token is the md5 hex of the ts header followed by the key; for example, ts 1700 gives
        // md5("1700k3y").
        assertEquals(DigestUtils.md5Hex(first.header("ts") + "k3y"), first.header("token"));
        JSONObject body = JSONObject.parseObject(first.body);
        assertEquals("SMS_001", body.getString("templateId"));
        // templateValue keeps the template variables in their JSON order as key/value objects.
        assertEquals("code", body.getJSONArray("templateValue").getJSONObject(0).getString("key"));
        assertEquals("1234", body.getJSONArray("templateValue").getJSONObject(0).getString("value"));
        assertEquals("Li", body.getJSONArray("templateValue").getJSONObject(1).getString("value"));

        // An answer with no code field counts as a failure even though sendStatus is 1.
        provider.answer("/cw", "{\"data\":{\"sendStatus\":\"1\"}}");
        assertEquals(false, ChengweiMessageHandler.sendChengweiShortMessage(MsgServiceCache.getMsgChannel("newsms"),
                templateSms("13812345678"), null).get("result"));
    }

    @Test
    void providerSettingsAreReadByName() {
        String config = "{\"newsmsprovider\":\"p\",\"p\":[{\"paramname\":\"Url\",\"paramvalue\":\"u1\"},"
                + "{\"paramname\":\"url\",\"paramvalue\":\"u2\"}]}";
        // Parameter names match ignoring case and the first match wins, so URL finds Url (u1)
        // before url (u2).
        assertEquals("u1", ChengweiMessageHandler.getNewSmsConfigJsonByName(config, "newsms", "URL"));
        // A missing name, a provider with no parameter array, or text that is not JSON each give
        // an empty string, not null.
        assertEquals("", ChengweiMessageHandler.getNewSmsConfigJsonByName(config, "newsms", "key"));
        assertEquals("", ChengweiMessageHandler.getNewSmsConfigJsonByName("{\"newsmsprovider\":\"q\"}", "newsms", "url"));
        assertEquals("", ChengweiMessageHandler.getNewSmsConfigJsonByName("not json", "newsms", "url"));
    }
}
