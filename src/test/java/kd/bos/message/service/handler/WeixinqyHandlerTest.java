package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.service.TestSupport;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;

class WeixinqyHandlerTest {
    /**
     * The counter is static so ids stay distinct across the separate instances JUnit creates for
     * each test; each test's channel therefore carries an agent id that no earlier test used.
     */
    private static final AtomicInteger AGENTS = new AtomicInteger(1000000);
    private final Endpoint wecom = new Endpoint();
    private String agentId;

    @BeforeEach
    void start() {
        System.setProperty("weixinqy.domain", wecom.url() + "/");
        // The auth URL ends with appid=, and the corp id is appended to it, as the expected card
        // URL shows.
        System.setProperty("weixinqy.authurl", "https://auth.example/authorize?appid=");
        agentId = String.valueOf(AGENTS.incrementAndGet());
        channel("{}", "{}");
        wecom.answer("/cgi-bin/gettoken", "{\"errcode\":0,\"access_token\":\"wtok\"}");
        wecom.answer("/cgi-bin/message/send", "{\"errcode\":0,\"errmsg\":\"ok\",\"msgid\":\"m1\"}");
        wecom.answer("/cgi-bin/message/update_taskcard", "{\"errcode\":0}");
    }

    @AfterEach
    void stop() {
        wecom.close();
        // Cleared here because two tests enable the news setting, and it would otherwise carry
        // over into later tests.
        System.clearProperty("qywx.newstype.enable");
    }

    /**
     * config and mobileAppConfig are raw JSON spliced in as they are, so a caller can pass
     * malformed text on purpose.
     */
    private void channel(String config, String mobileAppConfig) {
        TestSupport.channels("{\"weixinqy\":{\"corpid\":\"corp\",\"agentid\":\"" + agentId + "\",\"appsecret\":\"sec\","
                + "\"config\":" + config + ",\"mobileappconfig\":" + mobileAppConfig + "}}");
    }

    /**
     * link chooses between a plain text message and a card; the URL's appId and pCaption
     * parameters are expected to be dropped from card links.
     */
    private static WeixinqyMessageInfo message(boolean link) {
        WeixinqyMessageInfo info = new WeixinqyMessageInfo();
        info.setMsgId(55L);
        info.setUserIds("u1");
        info.setTitle("Approve PO-1");
        info.setContent("Amount 100");
        info.setMsgType("todo");
        info.setLinkMsg(link);
        info.setMsgUrl("http://erp/ierp/mobile.html?formId=wf&appId=x&pCaption=y&id=5");
        return info;
    }

    /**
     * Parses the body of the most recent request to path, and throws if no request was made.
     */
    private JSONObject lastSent(String path) {
        return JSONObject.parseObject(wecom.to(path).get(wecom.to(path).size() - 1).body);
    }

    @Test
    void sendMessageSendsTextAndTaskcardsWithACachedToken() throws Exception {
        // update_taskcard succeeds only for a task_id already sent in a taskcard, so the test
        // fails if an update reaches the service before its card or without one.
        wecom.answer("/cgi-bin/message/update_taskcard", request -> {
            String taskId = JSONObject.parseObject(request.body).getString("task_id");
            for (Request sent : wecom.to("/cgi-bin/message/send")) {
                JSONObject card = JSONObject.parseObject(sent.body).getJSONObject("taskcard");
                if (card != null && taskId.equals(card.getString("task_id"))) {
                    return "{\"errcode\":0}";
                }
            }
            return "{\"errcode\":40068,\"errmsg\":\"invalid task_id\"}";
        });
        // A message without a link goes out as text and triggers no taskcard update.
        Map<String, Object> text = WeixinqyHandler.sendMessage(message(false));
        assertEquals(true, text.get("result"), String.valueOf(text));
        JSONObject body = lastSent("/cgi-bin/message/send");
        assertEquals("text", body.getString("msgtype"));
        assertEquals("Amount 100", body.getJSONObject("text").getString("content"));
        assertEquals(Long.valueOf(agentId), body.getLong("agentid"));
        // The token from gettoken is passed as the access_token query parameter.
        assertEquals("access_token=wtok", wecom.to("/cgi-bin/message/send").get(0).query);
        assertEquals(0, wecom.to("/cgi-bin/message/update_taskcard").size());

        WeixinqyMessageInfo link = message(true);
        Map<String, Object> card = WeixinqyHandler.sendMessage(link);
        assertEquals(55L, card.get("msgid"));
        JSONObject taskcard = lastSent("/cgi-bin/message/send").getJSONObject("taskcard");
        // task_id is the message id followed by the user id: 55 and u1 give 55u1.
        assertEquals("55u1", taskcard.getString("task_id"));
        assertEquals("todoBtn", taskcard.getJSONArray("btn").getJSONObject(0).getString("key"));
        // The redirect URI keeps formId and id, drops appId and pCaption, and gains apptype,
        // corpid and agentid; it is URL-encoded inside the auth URL after appid=corp.
        assertEquals("https://auth.example/authorize?appid=corp&redirect_uri="
                + URLEncoder.encode("http://erp/ierp/mobile.html?apptype=wxqyh&corpid=corp&agentid=" + agentId + "&formId=wf&id=5", "UTF-8")
                + "&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect", taskcard.getString("url"));
        assertEquals(2, wecom.to("/cgi-bin/message/update_taskcard").size());
        assertEquals("todoBtn", lastSent("/cgi-bin/message/update_taskcard").getString("clicked_key"));
        assertEquals(1, wecom.to("/cgi-bin/gettoken").size());
        assertEquals("corpid=corp&corpsecret=sec", wecom.to("/cgi-bin/gettoken").get(0).query);
    }

    @Test
    void textcardChannelsSendNoUpdateAndReplaceAppModeMarksTheLink() {
        // msgType TextCard selects the textcard type despite its capitals; isreplaceapp adds
        // wxqyhMode=thirdPartyMode to the link.
        channel("{\"msgType\":\"TextCard\"}", "{\"isreplaceapp\":true}");
        // The send answer carries a nonzero errcode, yet for this textcard link the result is
        // still expected to be true.
        wecom.answer("/cgi-bin/message/send", "{\"errcode\":42014,\"errmsg\":\"expired\"}");

        Map<String, Object> result = WeixinqyHandler.sendMessage(message(true));

        assertEquals(true, result.get("result"), String.valueOf(result));
        JSONObject textcard = lastSent("/cgi-bin/message/send").getJSONObject("textcard");
        assertTrue(textcard.getString("url").contains(URLEncoder.encode("&id=5&wxqyhMode=thirdPartyMode")), textcard.getString("url"));
        assertEquals("详情", textcard.getString("btntxt"));
        assertEquals(0, wecom.to("/cgi-bin/message/update_taskcard").size());

        // For a plain text message, the service's errmsg is put into the failure description.
        wecom.answer("/cgi-bin/message/send", "{\"errcode\":40003,\"errmsg\":\"invalid userid\"}");
        assertEquals("发送失败。推送企业微信消息失败，原因：invalid userid。", WeixinqyHandler.sendMessage(message(false)).get("description"));
    }

    @Test
    void newsSettingSendsLinksThroughTheIntegrationScript() {
        // With this property on, link messages go out as news, no taskcard update follows, and the
        // service's msgid is returned in place of the message id.
        System.setProperty("qywx.newstype.enable", "true");
        WeixinqyMessageInfo info = message(true);
        info.setTitle(String.join("", Collections.nCopies(50, "审")));

        Map<String, Object> result = WeixinqyHandler.sendMessage(info);

        assertEquals(true, result.get("result"), String.valueOf(result));
        assertEquals("m1", result.get("msgid"));
        JSONObject body = lastSent("/cgi-bin/message/send");
        assertEquals("news", body.getString("msgtype"));
        String title = body.getJSONObject("news").getJSONArray("articles").getJSONObject(0).getString("title");
        // The fifty three-byte characters are cut to 42, which is 126 UTF-8 bytes.
        assertEquals(String.join("", Collections.nCopies(42, "审")), title);
        assertEquals(0, wecom.to("/cgi-bin/message/update_taskcard").size());
    }

    @Test
    void dealTodoMovesTheTaskcardButton() {
        WeixinqyMessageInfo todo = message(true);
        // The uid param replaces the user in task_id (55U9), while userids still lists u1.
        todo.setParams(Collections.singletonMap("uid", "U9"));
        assertEquals(true, WeixinqyHandler.dealTodo(todo).get("result"));
        JSONObject update = lastSent("/cgi-bin/message/update_taskcard");
        assertEquals("handledBtn", update.getString("clicked_key"));
        assertEquals("55U9", update.getString("task_id"));
        assertEquals("[\"u1\"]", update.getJSONArray("userids").toJSONString());

        WeixinqyMessageInfo notice = message(true);
        notice.setMsgType("notice");
        WeixinqyHandler.dealTodo(notice);
        assertEquals("readBtn", lastSent("/cgi-bin/message/update_taskcard").getString("clicked_key"));

        wecom.answer("/cgi-bin/message/update_taskcard", "{\"errcode\":42014,\"errmsg\":\"expired\"}");
        // An error answer to the update makes dealTodo fail, but with the news setting on, the
        // same answer gives true.
        assertEquals(false, WeixinqyHandler.dealTodo(notice).get("result"));
        System.setProperty("qywx.newstype.enable", "true");
        assertEquals(true, WeixinqyHandler.dealTodo(notice).get("result"));

        int updates = wecom.to("/cgi-bin/message/update_taskcard").size();
        // A textcard channel makes dealTodo return true without calling update_taskcard at all.
        channel("{\"msgType\":\"textcard\"}", "{}");
        assertEquals(true, WeixinqyHandler.dealTodo(notice).get("result"));
        assertEquals(updates, wecom.to("/cgi-bin/message/update_taskcard").size());
    }

    @Test
    void messageTypeFallsBackToTaskcard() throws Exception {
        Method type = WeixinqyHandler.class.getDeclaredMethod("getMsgType", kd.bos.message.channel.model.MsgChannelInfo.class);
        type.setAccessible(true);
        // A null channel, the news type and a config that is not valid JSON all fall back to
        // taskcard; only textcard is kept.
        assertEquals("taskcard", type.invoke(null, (Object) null));
        channel("{\"msgType\":\"textcard\"}", "{}");
        assertEquals("textcard", type.invoke(null, MsgServiceCache.getMsgChannel("weixinqy")));
        channel("{\"msgType\":\"news\"}", "{}");
        assertEquals("taskcard", type.invoke(null, MsgServiceCache.getMsgChannel("weixinqy")));
        channel("\"{msgType\"", "{}");
        assertEquals("taskcard", type.invoke(null, MsgServiceCache.getMsgChannel("weixinqy")));
    }

    @Test
    void truncateByBytesKeepsWholeCharacters() throws Exception {
        Method truncate = WeixinqyHandler.class.getDeclaredMethod("truncateByBytes", String.class, int.class);
        truncate.setAccessible(true);
        // Limits are counted in UTF-8 bytes: a and b take one byte each and 审 takes three, so ab审
        // is 5 bytes, and adding 批 would make 8, which is past both 6 and 5.
        assertEquals("ab审", truncate.invoke(null, "ab审批", 6));
        assertEquals("ab审", truncate.invoke(null, "ab审批", 5));
        assertEquals("abc", truncate.invoke(null, "abc", 3));
        // Null input gives an empty string, and the result stays within the byte limit.
        assertEquals("", truncate.invoke(null, null, 3));
        assertTrue(((String) truncate.invoke(null, "审批流程", 128)).getBytes(StandardCharsets.UTF_8).length <= 128);
    }
}
