/*
 * Tests the public weixinqy handler, which gets a bearer token from /connect/getAccessToken and
 * then sends and updates notice cards through /connect paths on a local Endpoint. start() finds
 * the channel number in the handler class and writes that channel. It also writes a wf_confcenter
 * row whose msg.<number>.domain value points at the endpoint, sets the client credentials as
 * system properties, clears the cached token and registers success answers. The tests check the
 * card content and link, the button update, token reuse until expiry, and the failure descriptions
 * built from errorCode and message.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.TestSupport;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WeixinqyPublicHandlerTest {
    private final Endpoint service = new Endpoint();

    /** The public channel's number, as the handler's own domain key names it. */
    private static String channelNumber() throws Exception {
        // Reads the class resource as ISO-8859-1 text so every byte maps to one character, then
        // takes the word from the first msg.<word>.domain match; with no match, group() throws
        // IllegalStateException.
        String classText = new String(Files.readAllBytes(Paths.get(
                WeixinqyPublicHandler.class.getResource("WeixinqyPublicHandler.class").toURI())), StandardCharsets.ISO_8859_1);
        Matcher key = Pattern.compile("msg\\.(\\w+)\\.domain").matcher(classText);
        key.find();
        return key.group(1);
    }

    @BeforeEach
    void start() throws Exception {
        String number = channelNumber();
        // clientId and clientSecret are sent in the token request's query string.
        System.setProperty("clientId", "cid");
        System.setProperty("clientSecret", "csecret");
        TestSupport.channels("{\"" + number + "\":{\"agentid\":\"app1\",\"mobileappconfig\":"
                + "{\"eid\":\"e1\",\"accountId\":\"acc1\",\"secret\":\"s1\"}}}");
        // The handler reads its service base URL from this config-center row.
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
        domain.set("id", 77001L);
        domain.set("key", "msg." + number + ".domain");
        domain.set("value", service.url());
        SaveServiceHelper.save(new DynamicObject[]{domain});
        // Clears any token cached by an earlier test, so each test starts with a token fetch.
        MsgServiceCacheHelper.putWxqyPublicTokenCache(null, 0);
        // An expireIn of 1 lets the expiry test see the token fetched again after a short sleep.
        service.answer("/connect/getAccessToken", "{\"success\":true,\"data\":{\"accessToken\":\"ptok\",\"expireIn\":1}}");
        service.answer("/connect/sendNoticeMessage", "{\"success\":true}");
        service.answer("/connect/updateNoticeMessage", "{\"success\":true}");
    }

    @AfterEach
    void stop() {
        service.close();
    }

    private static WeixinqyMessageInfo message(boolean link) {
        WeixinqyMessageInfo info = new WeixinqyMessageInfo();
        info.setMsgId(66L);
        info.setUserIds("u1");
        info.setTitle("Approve PO-1");
        info.setContent("Amount 100");
        info.setMsgType("todo");
        info.setLinkMsg(link);
        info.setMsgUrl("http://erp/ierp/mobile.html?formId=wf&appId=x&id=5");
        // The domain param is the base that the card link's query below is made relative to.
        info.setParams(Collections.singletonMap("domain", "http://erp/ierp"));
        return info;
    }

    @Test
    void sendMessageSendsACardAndSetsItsButton() {
        Map<String, Object> result = WeixinqyPublicHandler.sendMessage(message(true));

        assertEquals(true, result.get("result"), String.valueOf(result));
        assertEquals(66L, result.get("msgid"));
        JSONObject token = JSONObject.parseObject(service.to("/connect/getAccessToken").get(0).body);
        assertEquals("client_id=cid&client_secret=csecret", service.to("/connect/getAccessToken").get(0).query);
        assertEquals("e1", token.getString("eid"));
        assertEquals("acc1", token.getString("accountId"));
        Request send = service.to("/connect/sendNoticeMessage").get(0);
        // The fetched token is sent in a Bearer Authorization header.
        assertEquals("Bearer ptok", send.header("Authorization"));
        JSONObject content = JSONObject.parseObject(send.body).getJSONObject("content");
        // A link message is sent as msgType 5, and the plain text one below as msgType 1.
        assertEquals(5, content.getIntValue("msgType"));
        // bizId is the message id followed by the user id: 66 and u1 give 66u1.
        assertEquals("66u1", content.getString("bizId"));
        JSONObject link = content.getJSONObject("link");
        // appId is dropped and ado=view is added; query is relative to the domain param, while
        // parameter holds the full URL in Base64.
        assertEquals("mobile.html?formId=wf&id=5&ado=view", link.getString("query"));
        assertEquals("http://erp/ierp/mobile.html?formId=wf&id=5&ado=view",
                new String(Base64.getDecoder().decode(link.getString("parameter")), StandardCharsets.UTF_8));
        List<Request> updates = service.to("/connect/updateNoticeMessage");
        assertEquals(2, updates.size());
        assertEquals("todoBtn", JSONObject.parseObject(updates.get(1).body).getJSONObject("option")
                .getJSONObject("details").getString("cardButton"));

        WeixinqyMessageInfo text = message(false);
        text.setParams(null);
        WeixinqyPublicHandler.sendMessage(text);
        assertEquals(1, JSONObject.parseObject(service.to("/connect/sendNoticeMessage").get(1).body).getJSONObject("content")
                .getIntValue("msgType"));
        assertEquals(2, service.to("/connect/updateNoticeMessage").size());
    }

    @Test
    void tokenIsKeptForItsExpiry() throws Exception {
        // Two calls within the one-second expiry share a token, and after sleeping 1.1 s the third
        // call fetches a new one.
        WeixinqyPublicHandler.dealMessage(message(true));
        WeixinqyPublicHandler.dealMessage(message(true));
        assertEquals(1, service.to("/connect/getAccessToken").size());
        Thread.sleep(1100);
        WeixinqyPublicHandler.dealMessage(message(true));
        assertEquals(2, service.to("/connect/getAccessToken").size());
    }

    @Test
    void dealMessageMovesTheCardAndFailuresCarryTheCode() {
        WeixinqyMessageInfo notice = message(true);
        notice.setMsgType("notice");
        notice.setParams(Collections.singletonMap("uid", "U9"));
        // For a notice the card button becomes readBtn, and the uid param replaces the user in
        // bizId (66U9).
        assertEquals(true, WeixinqyPublicHandler.dealMessage(notice).get("result"));
        JSONObject update = JSONObject.parseObject(service.to("/connect/updateNoticeMessage").get(1).body);
        assertEquals("readBtn", update.getJSONObject("option").getJSONObject("details").getString("cardButton"));
        assertEquals("66U9", update.getString("bizId"));

        // Failure answers put errorCode and message into the description, and send and update
        // failures use different prefixes.
        service.answer("/connect/sendNoticeMessage", "{\"success\":false,\"errorCode\":\"E1\",\"message\":\"bad user\"}");
        assertEquals("发送失败。推送企业微信消息失败：“E1”，“bad user”。", WeixinqyPublicHandler.sendMessage(message(true)).get("description"));
        service.answer("/connect/updateNoticeMessage", "{\"success\":false,\"errorCode\":\"E2\",\"message\":\"gone\"}");
        assertEquals("发送失败。推送企业微信消息-更新状态失败：“E2”，“gone”。", WeixinqyPublicHandler.dealMessage(notice).get("description"));
    }
}
