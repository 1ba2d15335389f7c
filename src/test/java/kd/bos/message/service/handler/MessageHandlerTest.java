/*
 * Exercises MessageHandler.sendShortMessage against a local HTTP endpoint that answers for two SMS
 * provider types, a cloud platform and an alternate one, chosen by the smsProvider value in the
 * sms channel config written through TestSupport.channels. Tests register canned replies per path,
 * send a ShortMessageInfo, then read back the recorded requests and the wf_smsinfo rows saved
 * under the message id. They cover how numbers are split by country prefix or joined into one
 * post, which provider replies lead to saved records, and how failure replies become descriptions.
 * Phone masking in logged replies and configs refused before any request are covered too.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.service.TestSupport;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MessageHandlerTest {
    /**
     * Records every request it gets; tests set replies with answer(path, ...) and read requests
     * with to(path). It is closed after each test.
     */
    private final Endpoint provider = new Endpoint();

    @AfterEach
    void stop() {
        provider.close();
    }

    /**
     * Cloud-platform channel pointing at /sms, with one signature per locale under
     * mobileappconfig.
     */
    private void cloudChannel() {
        TestSupport.channels("{\"sms\":{\"smsProvider\":\"cloudplat\",\"smsapiurl\":\"" + provider.url()
                + "/sms\",\"smscode\":\"10725\",\"clientid\":\"cid\",\"clientsecret\":\"csecret\","
                + "\"mobileappconfig\":{\"signature\":{\"zh_CN\":\"SigCN\",\"en_US\":\"SigEN\"}}}}");
    }

    /**
     * Channel for the alternate provider at /wgt, with its own account, password and
     * extension-number fields.
     */
    private void weiGouTongChannel() {
        TestSupport.channels("{\"sms\":{\"smsProvider\":\"weigoutong\",\"weiGouTongSmsApiUrl\":\"" + provider.url()
                + "/wgt\",\"weiGouTongClientId\":\"acc\",\"weiGouTongClientSecret\":\"pw\",\"weiGouTongExtNo\":\"99\"}}");
    }

    private static ShortMessageInfo sms(long messageId, String... phones) {
        ShortMessageInfo info = new ShortMessageInfo();
        info.setPhone(Arrays.asList(phones));
        info.setMessage("Your code is 1234");
        info.setMessageId(messageId);
        Map<String, Object> users = new HashMap<>();
        // Maps one number to user id 7, which saved records must carry as userId.
        users.put("13812345678", 7L);
        info.setUseridAndPhone(users);
        return info;
    }

    private static DynamicObjectCollection smsRecords(long messageId) {
        // Rows saved for one message id; each test uses its own ids so rows from other tests do
        // not match.
        return QueryServiceHelper.query("wf_smsinfo", "smsid,userId,content,state",
                new QFilter[]{new QFilter("messageid", "=", messageId)});
    }

    /**
     * Splits the query at & and each pair at its first =; values stay URL-encoded, so a ;
     * separator shows up as %3B.
     */
    private static Map<String, String> query(Request request) {
        Map<String, String> values = new HashMap<>();
        for (String pair : request.query.split("&")) {
            values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return values;
    }

    @Test
    void cloudPlatformSendsOnePostPerCountryCodeAndSavesTheSentNumbers() {
        // A four-part version property, which the request body cuts to three parts.
        System.setProperty("industryversion.cosmic_bos", "5.0.1.2");
        cloudChannel();
        // The 86 batch reply reports per-number details, one accepted and one with errcode 3; any
        // other country gets a single accepted reply.
        provider.answer("/sms", request -> query(request).get("country_code").equals("86")
                ? "{\"errcode\":0,\"detail\":[{\"errcode\":0,\"smsid\":501,\"phone\":\"13812345678\"},"
                + "{\"errcode\":3,\"smsid\":502,\"phone\":\"13900000000\"}]}"
                : "{\"errcode\":0,\"smsid\":503,\"phone\":\"12345678\"}");
        // Numbers are grouped by country prefix: the 852- number forms its own post, while the
        // unprefixed number and the dashed 86- number both go to the 86 post, with prefix and
        // dashes removed.
        ShortMessageInfo info = sms(9001L, "852-12345678", "13812345678", "86-139-0000-0000");
        char[] longText = new char[2000];
        Arrays.fill(longText, 'x');
        // A 2000-character text, to show how much of it is stored.
        info.setMessage(new String(longText));

        Map<String, Object> result = MessageHandler.sendShortMessage(info);

        assertEquals(true, result.get("result"), String.valueOf(result));
        List<Request> posts = provider.to("/sms");
        assertEquals(2, posts.size());
        // Posts may arrive in either order, so each map is picked by its country_code.
        Map<String, String> hk = query(posts.get(0)).get("country_code").equals("852") ? query(posts.get(0)) : query(posts.get(1));
        Map<String, String> cn = query(posts.get(0)).get("country_code").equals("86") ? query(posts.get(0)) : query(posts.get(1));
        assertEquals("10725", cn.get("smscode"));
        // With no signature on the info, the zh_CN entry of the channel signature is used.
        assertEquals("SigCN", cn.get("signature"));
        assertEquals("13812345678%3B13900000000", cn.get("phone"));
        assertEquals("12345678", hk.get("phone"));
        assertEquals("cid", posts.get(0).header("X-Api-ClientID"));
        JSONObject body = JSONObject.parseObject(posts.get(0).body);
        // prod_version keeps only the first three parts of the version property.
        assertEquals("5.0.1", body.getString("prod_version"));
        assertEquals("tenant&1", body.getString("req_id"));
        // The nonce is the SHA-256 hex of fixed parts, the version, req_id, the body's own
        // timestamp and a constant, so it can be rebuilt from the sent body.
        String nonceInput = "null" + "C26" + "5.0.1" + "tenant&1" + body.getLong("timestamp") + "ofk6jfgser446z3$%^4#@8";
        assertEquals(DigestUtils.sha256Hex(nonceInput), body.getString("nonce"));

        DynamicObjectCollection records = smsRecords(9001L);
        // Two rows from three numbers: the errcode 3 detail is not saved, while smsid 501 and 503
        // are.
        assertEquals(2, records.size());
        DynamicObject record = records.stream().filter(r -> r.getLong("smsid") == 501L).findFirst().get();
        assertEquals(7L, record.get("userId"));
        // The 2000-character message is stored cut to 1899 characters.
        assertEquals(1899, record.getString("content").length());
    }

    @Test
    void givenCountryCodeTakesEveryNumberUnchanged() {
        cloudChannel();
        provider.answer("/sms", "{\"errcode\":0}");
        ShortMessageInfo info = sms(9002L, "91234567", "852-9876");
        // A set country code skips prefix splitting: every number, even one with a 852- prefix,
        // goes unchanged in one post under code 65.
        info.setCountryCode("65");
        // The info's own signature wins over the channel's.
        info.setSignature("Own");

        MessageHandler.sendShortMessage(info, null, "sms");

        Map<String, String> only = query(provider.to("/sms").get(0));
        assertEquals(1, provider.to("/sms").size());
        assertEquals("65", only.get("country_code"));
        assertEquals("Own", only.get("signature"));
        assertEquals("91234567%3B852-9876", only.get("phone"));

        // A new channel whose mobileappconfig has no signature entry.
        TestSupport.channels("{\"sms\":{\"smsProvider\":\"cloudplat\",\"smsapiurl\":\"" + provider.url()
                + "/sms\",\"smscode\":\"10725\",\"mobileappconfig\":{\"other\":\"1\"}}}");
        info.setSignature(null);
        assertEquals(true, MessageHandler.sendShortMessage(info, null, "sms").get("result"));
        // With neither source giving a signature, no signature parameter is sent at all, yet the
        // send still succeeds.
        assertEquals(null, query(provider.to("/sms").get(1)).get("signature"));
    }

    @Test
    void savingRecordsFollowsTheProviderErrcode() {
        cloudChannel();
        // A nonzero errcode means the reply is not treated as sent, so nothing is saved.
        provider.answer("/sms", "{\"errcode\":5,\"smsid\":601,\"phone\":\"13812345678\"}");
        MessageHandler.sendShortMessage(sms(9003L, "13812345678"));
        assertEquals(0, smsRecords(9003L).size());

        provider.answer("/sms", "{\"errcode\":0,\"smsid\":602,\"phone\":\"13812345678\"}");
        MessageHandler.sendShortMessage(sms(9004L, "13812345678"));
        // errcode 0 with an smsid saves a row whose userId comes from the number-to-user map.
        assertEquals(7L, smsRecords(9004L).get(0).get("userId"));

        provider.answer("/sms", "{\"errcode\":0}");
        // errcode 0 without an smsid still reports success but saves no row.
        Map<String, Object> result = MessageHandler.sendShortMessage(sms(9005L, "13812345678"));
        assertEquals(0, smsRecords(9005L).size());
        assertEquals(true, result.get("result"));

        // Passing isSmsVerificationCode false in the extra params keeps the row from being saved
        // even on an accepted reply.
        Map<String, Object> verification = new HashMap<>();
        verification.put("isSmsVerificationCode", false);
        provider.answer("/sms", "{\"errcode\":0,\"smsid\":603,\"phone\":\"13812345678\"}");
        MessageHandler.sendShortMessage(sms(9006L, "13812345678"), verification);
        assertEquals(0, smsRecords(9006L).size());
    }

    @Test
    void weiGouTongSendsAllNumbersInOnePost() {
        weiGouTongChannel();
        // Per-number results are 0 for one number and 9 for the other; the overall send still
        // counts as success.
        provider.answer("/wgt", "{\"status\":0,\"list\":[{\"mobile\":\"8612345678901\",\"result\":0},"
                + "{\"mobile\":\"13812345678\",\"result\":9}]}");

        // The 86- and +86 prefixes are stripped and the blank entry dropped before the numbers are
        // joined.
        Map<String, Object> result = MessageHandler.sendShortMessage(sms(9101L, "86-12345678901", "+8613812345678", " "));

        assertEquals(true, result.get("result"), String.valueOf(result));
        assertEquals(1, provider.to("/wgt").size());
        String body = provider.to("/wgt").get(0).body;
        // All numbers go in one form body, joined by commas that are URL-encoded as %2C.
        assertTrue(body.contains("mobile=12345678901%2C13812345678"), body);
        assertTrue(body.contains("account=acc") && body.contains("password=pw") && body.contains("extno=99")
                && body.contains("action=send") && body.contains("rt=json"), body);
    }

    @Test
    void weiGouTongFailuresAreExplained() {
        weiGouTongChannel();
        // Result 15 for a number maps to code 400 and the balance-shortage description.
        provider.answer("/wgt", "{\"status\":0,\"list\":[{\"mobile\":\"13812345678\",\"result\":15}]}");
        Map<String, Object> balance = MessageHandler.sendShortMessage(sms(9102L, "13812345678"));
        assertEquals("400", balance.get("code"));
        assertTrue(balance.get("description").toString().startsWith("发送失败，微沟通短信渠道余额不足。"));

        // A nonzero status with result 17 maps to the invalid-signature description.
        provider.answer("/wgt", "{\"status\":2,\"list\":[{\"mobile\":\"13812345678\",\"result\":17}]}");
        Map<String, Object> signature = MessageHandler.sendShortMessage(sms(9103L, "13812345678"));
        assertTrue(signature.get("description").toString().startsWith("发送失败，微沟通短信渠道账号签名无效。"));

        // An empty list has no result to explain, so the description is the generic failure prefix
        // followed by the raw reply.
        provider.answer("/wgt", "{\"status\":0,\"list\":[]}");
        Map<String, Object> empty = MessageHandler.sendShortMessage(sms(9104L, "13812345678"));
        assertEquals("发送失败。{\"status\":0,\"list\":[]}", empty.get("description"));

        // An empty reply body gives the fixed empty-response text after the same prefix.
        provider.answer("/wgt", "");
        assertEquals("发送失败。Http response empty", MessageHandler.sendShortMessage(sms(9105L, "13812345678")).get("description"));
    }

    @Test
    void loggedAnswerMasksPhones() throws Exception {
        Method hide = MessageHandler.class.getDeclaredMethod("hideResultPhones", String.class);
        hide.setAccessible(true);
        // Three mobiles: an 11-digit number, the same number with an 86 prefix, and a 5-digit one.
        String masked = (String) hide.invoke(null, "{\"status\":0,\"list\":[{\"mobile\":\"13812345678\",\"result\":0},"
                + "{\"mobile\":\"8613812345678\",\"result\":0},{\"mobile\":\"12345\",\"result\":0}]}");
        JSONArray list = JSONArray.parseArray(JSONObject.parseObject(masked).getString("list"));
        // The middle four digits of the 11-digit number are masked; the prefixed form keeps 86 and
        // masks the same four digits.
        assertEquals("138****5678", list.getJSONObject(0).getString("mobile"));
        assertEquals("86138****5678", list.getJSONObject(1).getString("mobile"));
        // Too short to mask, so it is returned unchanged; input that is not JSON also comes back
        // as it went in.
        assertEquals("12345", list.getJSONObject(2).getString("mobile"));
        assertEquals("not json", hide.invoke(null, "not json"));
    }

    @Test
    void channelsThatCannotSendAreRefusedBeforeSending() {
        // No sms channel at all gives the not-configured description.
        TestSupport.channels("{}");
        assertEquals("发送失败。未配置消息服务，无法发送短信，请前往“公共设置>消息设置”配置。",
                MessageHandler.sendShortMessage(sms(9201L, "13812345678")).get("description"));

        // An unknown smsProvider is refused with a message naming the one supported provider.
        TestSupport.channels("{\"sms\":{\"smsProvider\":\"other\",\"smsapiurl\":\"" + provider.url() + "/sms\"}}");
        assertTrue(MessageHandler.sendShortMessage(sms(9202L, "13812345678")).get("description").toString()
                .contains("only supports \"WeiGouTong SMS Platform\""));

        // serviceclass is padded with spaces, so it is trimmed before being compared with
        // SMSSTANDERSERVICE; together with an old-API URL this yields the upgrade-required
        // description.
        TestSupport.channels("{\"sms\":{\"smsProvider\":\"cloudplat\",\"serviceclass\":\" "
                + MessageHandler.SMSSTANDERSERVICE + " \",\"smsapiurl\":\"http://127.0.0.1/sms/old-api\"}}");
        assertEquals("发送失败。标准短信渠道，需要升级新版短信接口，请检查短信配置。",
                MessageHandler.sendShortMessage(sms(9203L, "13812345678")).get("description"));
        // None of the refused configs made a request to the endpoint.
        assertEquals(0, provider.requests.size());
    }
}
