/*
 * Tests FailMessageUtil, which stores one wf_msg_failmessage record per failed channel message,
 * keyed by the channel message id, and later reads, updates, marks, resends or deletes that
 * record. Each test builds MessageInfo objects with failed(), which also saves the matching
 * wf_msg_message row. It then checks the stored record fields, the maps returned for display, and
 * what is published to the messagecenter_service and message_business queues. The email and sms
 * channels set up in channels() supply the channel names and service class, a bos_formmeta row
 * names the wf_task entity, and private helpers are reached by reflection.
 */
package kd.bos.message.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.message.SendMessageContext;
import kd.bos.message.service.TestSupport;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class FailMessageUtilTest {
    /**
     * The static counter keeps message ids and channel message ids distinct across all tests,
     * since saved rows are looked up by these ids.
     */
    private static final AtomicLong IDS = new AtomicLong(500000);
    private static final String FAIL = "wf_msg_failmessage";

    @BeforeEach
    void channels() {
        TestSupport.channels("{\"email\":{\"category\":\"email\",\"name\":{\"zh_CN\":\"邮件\",\"en_US\":\"E-mail\"},"
                + "\"serviceclass\":\"EmailServiceHandler\"},\"sms\":{\"category\":\"shortMsg\",\"name\":{\"zh_CN\":\"短信\"}}}");
        // Gives the wf_task entity its display name, which getFailMessageById returns as
        // entityname.
        save("bos_formmeta", "id", 601L, "number", "wf_task", "name", text("任务", "Task"));
        // Polls until the queue returns null, so a test's own poll sees only what that test
        // published.
        while (MQFactory.get().poll("workflow", "messagecenter_service") != null) {
            // start each test with an empty queue
        }
    }

    private static LocaleString text(String zh, String en) {
        LocaleString text = new LocaleString();
        text.setItem("zh_CN", zh);
        if (en != null) {
            text.setItem("en_US", en);
        }
        return text;
    }

    /**
     * properties alternate field name and value; an odd count would throw
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static void save(String entity, Object... properties) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** A channel message as the message center hands it over, with its wf_msg_message row saved. */
    private static MessageInfo failed(String channel, Long... userIds) {
        MessageInfo message = new MessageInfo();
        // The id and the channel message id both come from the counter, so they never collide, and
        // the fail record is keyed by the channel message id.
        message.setId(IDS.incrementAndGet());
        message.setChannelMsgId(IDS.incrementAndGet());
        message.setNotifyType(channel);
        message.setUserIds(new ArrayList<>(Arrays.asList(userIds)));
        message.setMessageTitle(text("审批", "Approval"));
        message.setMessageContent(text("请审批", "Please approve"));
        message.setSenderId(0L);
        message.setType("workflow");
        message.setTplScene("scene1");
        message.setTemplateNumber("tpl1");
        message.setEntityNumber("wf_task");
        Map<String, Object> params = new HashMap<>();
        params.put("k", "v");
        message.setParams(params);
        // The saved row carries the mobile URL, type id 301 and the content that
        // getFailMessageById joins in later.
        save("wf_msg_message", "id", message.getId(), "type", 301L, "sender", "0", "mobcontenturl", "http://erp/m",
                "entitynumber", "wf_task", "bizdataid", 9L, "content", text("请审批", "Please approve"));
        return message;
    }

    private static DynamicObject record(Long channelMsgId) {
        return BusinessDataServiceHelper.loadSingle(channelMsgId, FAIL);
    }

    @Test
    void saveFailMessageWritesOneRecordPerChannelMessage() {
        MessageInfo message = failed("email", 1L, 2L);
        message.setDesensMessageContent(text("请审批***", null));
        // The 2100-character param makes the stored config long, and it is expected to come back
        // cut to 1950 characters.
        char[] big = new char[2100];
        Arrays.fill(big, 'x');
        Object entity = new Object();
        message.getParams().put("big", new String(big));
        // The business entity object is expected to stay in the params after saving.
        message.getParams().put(FailMessageUtil.BIZENTITYOBJECT, entity);

        FailMessageUtil.saveFailMessage(Collections.singletonList(message), null);

        DynamicObject record = record(message.getChannelMsgId());
        assertEquals(message.getId(), record.get("messageid"));
        // User ids are joined with commas, and sender id 0 yields the fixed system sender name.
        assertEquals("1,2", record.get("userids"));
        assertEquals("审批", record.getLocaleString("title").getItem("zh_CN"));
        assertEquals("系统发送", record.getLocaleString("sendername").getLocaleValue());
        assertEquals(1950, record.getString("config").length());
        assertEquals(entity, message.getParams().get(FailMessageUtil.BIZENTITYOBJECT));
        // channelcontent holds a JSON object per locale, with the plain text and the desensitized
        // text.
        JSONObject zh = JSONObject.parseObject(record.getLocaleString("channelcontent").getItem("zh_CN"));
        assertEquals("请审批", zh.getString("channelcontent"));
        assertEquals("请审批***", zh.getString("desenscontent"));
        assertEquals("normal", record.get("state"));
        assertEquals(0, record.getInt("retry"));
        // saveFailMessage stores the channel number as channelname, whereas updateFailMessage
        // later stores the configured name.
        assertEquals("email", record.getLocaleString("channelname").getLocaleValue());
    }

    @Test
    void senderNameComesFromUserOrContext() {
        save("bos_user", "id", 7001L, "name", text("李四", "Li Si"));
        MessageInfo message = failed("sms", 1L);
        message.setSenderId(7001L);
        // The name is read from the bos_user row and is also written back onto the message.
        assertEquals(text("李四", "Li Si"), FailMessageUtil.getSenderName(message));
        assertEquals(text("李四", "Li Si"), message.getMessageSenderName());

        MessageInfo withContext = failed("sms", 1L);
        withContext.setSenderId(7002L);
        SendMessageContext context = new SendMessageContext();
        // Names in the context's sender and entity mappings are used for the record in place of
        // loading them.
        context.getSenderMapping().put(7002L, text("王五", "Wang Wu"));
        context.getEntityMapping().put("wf_task", new MainEntityType(text("任务单", "Task")));
        FailMessageUtil.saveFailMessage(Collections.singletonList(withContext), context);
        DynamicObject record = record(withContext.getChannelMsgId());
        assertEquals("Wang Wu", record.getLocaleString("sendername").getItem("en_US"));
        assertEquals("任务单", record.getLocaleString("entityname").getItem("zh_CN"));

        MessageInfo named = failed("sms", 1L);
        // An explicit sender name takes precedence over the sender id.
        named.setSenderName("Ops");
        assertEquals("Ops", FailMessageUtil.getSenderName(named).getLocaleValue());
    }

    @Test
    void getFailMessageByIdJoinsTheMessageAndNames() {
        save("bos_user", "id", 8001L, "name", text("张三", null));
        save("bos_user", "id", 8002L, "name", text("李四", null));
        save("msg_type", "id", 301L, "number", "workflow", "name", text("工作流", "Workflow"));
        save("msg_tplscene", "id", 401L, "number", "scene1", "name", text("审批场景", null));
        save("msg_template", "id", 501L, "number", "tpl1", "name", text("审批模板", null));
        MessageInfo message = failed("email", 8001L, 8002L);
        message.setDesensMessageContent(text("请审批***", null));
        FailMessageUtil.saveFailMessage(Collections.singletonList(message));

        Map<String, Object> info = FailMessageUtil.getFailMessageById(message.getChannelMsgId());

        // A receiver name is looked up for each user id and the names are joined in order; type,
        // scene and template are resolved by number to their names.
        assertEquals("张三,李四", info.get("receiver").toString());
        assertEquals("工作流", info.get("type"));
        assertEquals("审批场景", info.get("tplscene"));
        assertEquals("审批模板", info.get("tpl"));
        assertEquals("系统发送", info.get("sendername"));
        assertEquals("审批", info.get("title"));
        assertEquals("请审批", info.get("content"));
        assertEquals("请审批***", info.get("desenscontent"));
        assertEquals("http://erp/m", info.get("msgurl"));
        assertEquals("normal", info.get("state"));
        assertEquals("email", info.get("channelnumber"));
        assertEquals("任务", info.get("entityname"));

        // With no user ids, the phone param is returned under param in place of receivers; an
        // unknown id gives an empty map.
        MessageInfo direct = failed("sms");
        direct.getParams().put("phone", "13812345678");
        FailMessageUtil.saveFailMessage(Collections.singletonList(direct));
        assertEquals("13812345678", FailMessageUtil.getFailMessageById(direct.getChannelMsgId()).get("param"));
        assertEquals(Collections.emptyMap(), FailMessageUtil.getFailMessageById(-1L));

        MessageInfo noEntity = failed("sms", 8001L);
        noEntity.setEntityNumber(null);
        FailMessageUtil.saveFailMessage(Collections.singletonList(noEntity));
        Map<String, Object> noEntityInfo = FailMessageUtil.getFailMessageById(noEntity.getChannelMsgId());
        // Without an entity number, entityname is an empty string.
        assertEquals("", noEntityInfo.get("entityname"));
        assertEquals("张三", noEntityInfo.get("receiver").toString());
        assertEquals("sms", noEntityInfo.get("channel"));
        assertEquals("请审批", noEntityInfo.get("content"));
    }

    @Test
    void batchResendPublishesEachRecordOnceAndCountsTheRetry() {
        List<Long> ids = new ArrayList<>();
        List<MessageInfo> messages = new ArrayList<>();
        // Builds 150 records, each for users 1 and 2.
        for (int i = 0; i < 150; i++) {
            MessageInfo message = failed("sms", 1L, 2L);
            messages.add(message);
            ids.add(message.getChannelMsgId());
        }
        FailMessageUtil.saveFailMessage(messages);
        DynamicObject first = record(ids.get(0));
        // Marks user 1 as already served, so the first message is resent for user 2 only.
        first.set("runtimeconfig", "{\"successSendUser\":[\"1\"]}");
        SaveServiceHelper.save(new DynamicObject[]{first});

        // The ids are returned in the order given, and an empty list gives an empty list.
        assertEquals(ids, FailMessageUtil.batchResendFailMessage(ids, null));
        assertEquals(Collections.emptyList(), FailMessageUtil.batchResendFailMessage(new ArrayList<>(), null));

        // Only the first published message is inspected; it carries the stored content, params and
        // channel.
        MessageInfo published = (MessageInfo) MQFactory.get().poll("workflow", "messagecenter_service");
        assertEquals(ids.get(0), published.getChannelMsgId());
        assertEquals(Collections.singletonList(2L), published.getUserIds());
        assertEquals("请审批", published.getMessageContent().getItem("zh_CN"));
        assertEquals("v", published.getParams().get("k"));
        assertEquals("sms", published.getNotifyType());
        // retry rises to 1 on the first, the hundredth and the last record alike.
        for (Long id : Arrays.asList(ids.get(0), ids.get(99), ids.get(149))) {
            assertEquals(1, record(id).getInt("retry"), "retry of " + id);
        }
    }

    @Test
    void resendOfInfosStoresNewOnesAndDealfailGoesToBusinessQueue() {
        MessageInfo stored = failed("email", 1L);
        FailMessageUtil.saveFailMessage(Collections.singletonList(stored));
        MessageInfo fresh = failed("email", 3L);
        // Infos not yet stored are saved with state normal, and both channel message ids are
        // returned in order.
        assertEquals(Arrays.asList(stored.getChannelMsgId(), fresh.getChannelMsgId()),
                FailMessageUtil.batchResendFailMessage(null, Arrays.asList(stored, fresh)));
        assertEquals("normal", record(fresh.getChannelMsgId()).get("state"));

        DynamicObject dealfail = record(stored.getChannelMsgId());
        dealfail.set("state", "dealfail");
        SaveServiceHelper.save(new DynamicObject[]{dealfail});
        // A dealfail record is not resent to the channel queue; it goes to message_business as a
        // dealMessage for its user and message id.
        FailMessageUtil.batchResendFailMessage(Collections.singletonList(stored.getChannelMsgId()), null);
        MessageBussinessInfo business = (MessageBussinessInfo) MQFactory.get().poll("workflow", "message_business");
        assertEquals("dealMessage", business.getType());
        assertEquals(1L, business.getData().get("userId"));
        assertEquals(Collections.singletonList(stored.getId()), business.getData().get("messageIds"));
    }

    @Test
    void updateAndMarkChangeTheRecord() {
        MessageInfo message = failed("email", 1L);
        FailMessageUtil.saveFailMessage(Collections.singletonList(message));
        MessageAttachment attachment = new MessageAttachment();
        attachment.setAttachmentNames(Collections.singletonList("a.txt"));
        attachment.setAttachments(Collections.singletonList("data".getBytes()));
        message.setAttachment(attachment);

        // A failed update sets state fail, the reason, the configured channel name and service
        // class, and a traceId in runtimeconfig; retrysize is 0.
        Map<String, Object> updated = FailMessageUtil.updateFailMessage(message, false, "smtp down");
        DynamicObject record = record(message.getChannelMsgId());
        assertEquals(0, updated.get("retrysize"));
        assertEquals("fail", record.get("state"));
        assertEquals("smtp down", record.get("reason"));
        assertEquals("E-mail", record.getLocaleString("channelname").getItem("en_US"));
        assertEquals("EmailServiceHandler", record.get("serviceclass"));
        assertTrue(JSONObject.parseObject(record.getString("runtimeconfig")).containsKey("traceId"));

        // Attachment names and bytes survive the round trip of storing the record and rebuilding
        // the message.
        MessageInfo resent = FailMessageUtil.wrapMessageInfo(FailMessageUtil.getFailMessageData(
                Collections.singletonList(message.getChannelMsgId())).get(0));
        assertEquals("data", new String(resent.getAttachment().getAttachments().get(0)));
        assertEquals("a.txt", resent.getAttachment().getAttachmentNames().get(0));

        // Returns 1 when it marks the record, -1 when the record is already waitsend, and 0 for an
        // unknown id.
        assertEquals(1, FailMessageUtil.markAsWaitsend(message.getChannelMsgId(), "overflow"));
        assertEquals(-1, FailMessageUtil.markAsWaitsend(message.getChannelMsgId(), "overflow"));
        assertEquals(0, FailMessageUtil.markAsWaitsend(-5L, "overflow"));
        // A failed update with no reason keeps the state waitsend; with _overflowResend set to
        // true, the state becomes success.
        FailMessageUtil.updateFailMessage(message, false, null);
        assertEquals("waitsend", record(message.getChannelMsgId()).get("state"));
        message.getParams().put("_overflowResend", "true");
        FailMessageUtil.updateFailMessage(message, false, null);
        assertEquals("success", record(message.getChannelMsgId()).get("state"));

        // A successful update deletes the record.
        FailMessageUtil.updateFailMessage(resent, true, null);
        assertNull(record(message.getChannelMsgId()));
    }

    @Test
    void dealFailMessageDeletesUpdatesAndCreates() {
        MessageInfo succeeded = failed("email", 1L);
        MessageInfo stillFailing = failed("sms", 1L);
        MessageInfo newFailure = failed("sms", 4L);
        FailMessageUtil.saveFailMessage(Arrays.asList(succeeded, stillFailing));
        DynamicObject dealfail = record(stillFailing.getChannelMsgId());
        dealfail.set("state", "dealfail");
        SaveServiceHelper.save(new DynamicObject[]{dealfail});

        // success maps each message id to channel and message; fails maps each message id, as
        // text, to channel, then to failReason and message.
        Map<Long, Map<String, MessageInfo>> success = new HashMap<>();
        success.put(succeeded.getId(), Collections.singletonMap("email", succeeded));
        JSONObject fails = new JSONObject();
        for (MessageInfo message : Arrays.asList(stillFailing, newFailure)) {
            JSONObject channel = new JSONObject();
            channel.put("failReason", "no phone " + message.getId());
            channel.put("message", message);
            JSONObject byChannel = new JSONObject();
            byChannel.put("sms", channel);
            fails.put(message.getId().toString(), byChannel);
        }

        // Successes are deleted, an existing record gets the new reason, and a failure with no
        // record is created as dealfail with the configured sms name.
        FailMessageUtil.dealFailMessage(fails, success);

        assertNull(record(succeeded.getChannelMsgId()));
        assertEquals("no phone " + stillFailing.getId(), record(stillFailing.getChannelMsgId()).get("reason"));
        DynamicObject[] created = BusinessDataServiceHelper.load(FAIL, "*",
                new QFilter[]{new QFilter("messageid", "=", newFailure.getId())});
        assertEquals(1, created.length);
        assertEquals("dealfail", created[0].get("state"));
        assertEquals("短信", created[0].getLocaleString("channelname").getItem("zh_CN"));
    }

    @Test
    void wrapChannelMessageCopiesPerChannel() {
        // For a workflow message, mcenter and sysnotice get no copy, which leaves email and sms;
        // the space before sms is tolerated.
        MessageInfo message = failed("mcenter,email, sms,sysnotice", 1L);
        MessageAttachment attachment = new MessageAttachment();
        message.setAttachment(attachment);
        List<MessageInfo> copies = FailMessageUtil.wrapChannelMessage(message);
        assertEquals(2, copies.size());
        assertEquals("email", copies.get(0).getNotifyType());
        assertEquals(attachment, copies.get(0).getAttachment());
        // Only the email copy keeps the attachment, and each copy gets its own channel message id.
        assertNull(copies.get(1).getAttachment());
        assertTrue(copies.get(0).getChannelMsgId() != copies.get(1).getChannelMsgId().longValue());

        message.setType("notice");
        // A notice type yields three copies, and a message for mcenter alone yields none.
        assertEquals(3, FailMessageUtil.wrapChannelMessage(message).size());
        message.setNotifyType("mcenter");
        assertEquals(0, FailMessageUtil.wrapChannelMessage(message).size());
    }

    @Test
    void localeStringFallsBackThroughGlangDefaultAndFirst() throws Exception {
        Method fallback = FailMessageUtil.class.getDeclaredMethod("getILocalString", LocaleString.class);
        fallback.setAccessible(true);
        LocaleString own = text("中", null);
        // The current locale's value is used when it is present.
        assertEquals("中", ((ILocaleString) fallback.invoke(null, own)).getLocaleValue());
        LocaleString glang = new LocaleString();
        glang.setItem("GLang", "g");
        // A LocaleString holding only GLang gives one whose current value is null.
        assertNull(((ILocaleString) fallback.invoke(null, glang)).getLocaleValue());
        LocaleString first = new LocaleString();
        first.setItem("en_US", "");
        first.setItem("zh_TW", "繁");
        // Empty values are skipped: en_US is empty, so the first non-empty item, 繁, is returned as
        // the value.
        assertEquals("繁", ((ILocaleString) fallback.invoke(null, first)).getLocaleValue());
        // An empty LocaleString gives null itself.
        assertNull(fallback.invoke(null, new LocaleString()));
    }

    @Test
    void wrapContentReadsDesensitizedJson() throws Exception {
        Method wrap = FailMessageUtil.class.getDeclaredMethod("wrapContent", Object.class);
        wrap.setAccessible(true);
        // Each locale's JSON is split into content and desenscontent, and a locale whose text is
        // empty gets an empty desenscontent item.
        LocaleString json = text("{\"channelcontent\":\"a\",\"desenscontent\":\"b\"}", "");
        Map<String, ILocaleString> parsed = (Map<String, ILocaleString>) wrap.invoke(null, json);
        assertEquals("a", parsed.get("content").getItem("zh_CN"));
        assertEquals("b", parsed.get("desenscontent").getItem("zh_CN"));
        assertEquals("", parsed.get("desenscontent").getItem("en_US"));
        // Text that is not JSON becomes content only, with no desenscontent; an argument that is
        // not a LocaleString gives an empty map.
        Map<String, ILocaleString> plain = (Map<String, ILocaleString>) wrap.invoke(null, text("plain", null));
        assertEquals("plain", plain.get("content").getItem("zh_CN"));
        assertNull(plain.get("desenscontent"));
        assertEquals(Collections.emptyMap(), wrap.invoke(null, "not a map"));
    }

    @Test
    void runtimeConfigKeepsSucceededUsersUnlessAChannelFailed() {
        MessageInfo message = failed("sms", 1L);
        FailMessageUtil.saveFailMessage(Collections.singletonList(message));
        // The users who succeeded are kept in runtimeconfig as a JSON array.
        message.getParams().put(FailMessageUtil.SUCCESSSENDUSER, Arrays.asList(1L, 2L));
        FailMessageUtil.updateFailMessage(message, false, "x");
        JSONObject runtime = JSONObject.parseObject(record(message.getChannelMsgId()).getString("runtimeconfig"));
        assertEquals("[1,2]", runtime.getJSONArray("successSendUser").toJSONString());

        // Once a failed channel is recorded, the succeeded users are dropped and failChannel is
        // stored instead.
        message.getParams().put(FailMessageUtil.FAILCHANNEL, Collections.singletonMap("sms", "no phone"));
        FailMessageUtil.updateFailMessage(message, false, "x");
        runtime = JSONObject.parseObject(record(message.getChannelMsgId()).getString("runtimeconfig"));
        assertTrue(!runtime.containsKey("successSendUser"));
        assertEquals("no phone", runtime.getJSONObject("failChannel").getString("sms"));

        List<Long> many = new ArrayList<>();
        // 101 users is over the limit of 100, so a marker text is stored in place of the list.
        for (long i = 0; i < 101; i++) {
            many.add(i);
        }
        message.getParams().remove(FailMessageUtil.FAILCHANNEL);
        message.getParams().put(FailMessageUtil.SUCCESSSENDUSER, many);
        FailMessageUtil.updateFailMessage(message, false, "x");
        runtime = JSONObject.parseObject(record(message.getChannelMsgId()).getString("runtimeconfig"));
        assertEquals("successUser beyond maxRecord[100]", runtime.getString("successSendUser"));
    }

    @Test
    void longCollectionAcceptsJsonNumbersAndText() throws Exception {
        Method longs = FailMessageUtil.class.getDeclaredMethod("getLongCollection", List.class);
        longs.setAccessible(true);
        // Integer, numeric String and Long entries all come back as Long.
        assertEquals(Arrays.asList(5L, 6L, 7L), longs.invoke(null, Arrays.asList(5, "6", 7L)));
    }
}
