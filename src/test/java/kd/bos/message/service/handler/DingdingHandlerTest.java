/*
 * Tests the DingTalk channel handlers and utilities against a local Endpoint whose URL replaces
 * the DingTalk domain: each test points dd.domain and the to-do task URL at it, writes a dingding
 * channel, and registers token and user lookup answers. The cases cover token fetching and
 * caching, work notices, to-dos built from a template, instance and task, to-dos on the task API,
 * dealing and deleting both kinds, task queries over several pages, recall, custom script hooks,
 * URL rewriting and failure messages. Assertions read the recorded requests to check what was
 * sent, not only the returned maps.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.TestSupport;
import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingMessageUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

class DingdingHandlerTest {
    /**
     * Gives each test its own app key, so the token cache the first test relies on starts empty
     * for each key.
     */
    private static final AtomicInteger APPS = new AtomicInteger();
    /**
     * A new server per test instance, since JUnit by default creates one instance per test method;
     * stop() closes it.
     */
    private final Endpoint dingtalk = new Endpoint();
    private String appKey;

    @BeforeEach
    void start() {
        System.setProperty("dd.domain", dingtalk.url());
        System.setProperty("dingding.task.url", dingtalk.url() + "/v1.0/todo/users/");
        appKey = "key" + APPS.incrementAndGet();
        // agentid 888 and corpid corp reappear below in sent bodies and rewritten URLs.
        TestSupport.channels("{\"dingding\":{\"appkey\":\"" + appKey + "\",\"appsecret\":\"sec\",\"agentid\":\"888\",\"corpid\":\"corp\"}}");
        // Every test can get token tok, and user u1 resolves to unionid un1, which appears in the
        // to-do API paths below.
        dingtalk.answer("/gettoken", "{\"errcode\":0,\"access_token\":\"tok\",\"expires_in\":7200}");
        dingtalk.answer("/topapi/v2/user/get", "{\"errcode\":0,\"result\":{\"unionid\":\"un1\"}}");
    }

    @AfterEach
    void stop() {
        dingtalk.close();
        // Set only in recallCheckCancelAndCustomHooksWork and cleared here so the proxy host does
        // not carry into later tests; dd.domain is reset by start() instead.
        System.clearProperty("tenant_dingding_host");
    }

    private static String sent(Request request) throws Exception {
        // Query and body are joined and decoded, so one contains() check covers a parameter in
        // either place, such as access_token in the query and JSON fields in a form-encoded body.
        return URLDecoder.decode(request.query + "&" + request.body, "UTF-8");
    }

    /**
     * In these tests type 0 goes through template, instance and task calls, while type 1 goes
     * through the to-do task API.
     */
    private static DingdingTodoInfo todo(String type) {
        DingdingTodoInfo todo = new DingdingTodoInfo();
        todo.setType(type);
        todo.setUserId("u1");
        todo.setTitle("Approve PO-1");
        todo.setContent("Amount 100");
        todo.setTodoUrl("http://erp/ierp/mobile.html?formId=wf_task&appId=wf&id=5");
        return todo;
    }

    @Test
    void accessTokenIsFetchedOnceThenCached() {
        assertEquals("tok", AccessTokenUtils.getDinddingAccessToken("dingding", appKey, "sec", null));
        assertEquals("tok", AccessTokenUtils.getDinddingAccessToken("dingding", appKey, "sec", null));
        List<Request> fetches = dingtalk.to("/gettoken");
        assertEquals(1, fetches.size());
        assertTrue(fetches.get(0).query.contains("appkey=" + appKey) && fetches.get(0).query.contains("appsecret=sec"));

        // With a failing answer a fresh key yields an empty token; the channel is then switched to
        // that key, so sendMessage meets the same empty token and stops before sending.
        dingtalk.answer("/gettoken", "{\"errcode\":40089,\"errmsg\":\"invalid appkey\"}");
        assertEquals("", AccessTokenUtils.getDinddingAccessToken("dingding", appKey + "x", "sec", null));
        TestSupport.channels("{\"dingding\":{\"appkey\":\"" + appKey + "x\",\"appsecret\":\"sec\",\"agentid\":\"888\"}}");
        assertEquals("发送失败。accessToken is null, send messsgae is terminated",
                DingdingHandler.sendMessage(new DingdingMessageInfo()).get("description"));
    }

    @Test
    void sendMessageSendsTextAndLinkWorkNotices() throws Exception {
        dingtalk.answer("/topapi/message/corpconversation/asyncsend_v2", "{\"errcode\":0,\"task_id\":4711}");
        DingdingMessageInfo text = new DingdingMessageInfo();
        text.setUserIds("u1,u2");
        text.setContent("hello");
        Map<String, Object> result = DingdingHandler.sendMessage(text);
        assertEquals(true, result.get("result"), String.valueOf(result));
        assertEquals("4711", result.get("msgid"));
        // The body is form-encoded; once decoded it shows the JSON fields, the agent id from the
        // channel and the token from the query.
        String body = sent(dingtalk.to("/topapi/message/corpconversation/asyncsend_v2").get(0));
        assertTrue(body.contains("\"userid_list\":\"u1,u2\"") && body.contains("\"agent_id\":\"888\"") && body.contains("access_token=tok"), body);
        assertTrue(body.contains("\"msgtype\":\"text\"") && body.contains("\"content\":\"hello\""), body);

        DingdingMessageInfo link = new DingdingMessageInfo();
        link.setUserIds("u1");
        link.setLinkMsg(true);
        link.setTitle("PO-1");
        link.setMsgUrl("http://erp/ierp/mobile.html?id=5");
        DingdingHandler.sendMessage(link);
        String expected = "dingtalk://dingtalkclient/page/link?url=" + URLEncoder.encode(
                "http://erp/ierp/mobile.html?&apptype=dd&corpid=corp&appkey=" + appKey + "&agentid=888&id=5&device=mob", "UTF-8")
                + "&pc_slide=false";
        assertEquals(expected, link.getMsgUrl());
        JSONObject linkBody = JSONObject.parseObject(dingtalk.to("/topapi/message/corpconversation/asyncsend_v2").get(1).body);
        assertEquals(expected, linkBody.getJSONObject("msg").getJSONObject("link").getString("messageUrl"));

        // A non-zero errcode turns into a failure description built around DingTalk's errmsg.
        dingtalk.answer("/topapi/message/corpconversation/asyncsend_v2", "{\"errcode\":88,\"errmsg\":\"no permission\"}");
        assertEquals("发送失败。发送企业通知失败，原因：no permission。", DingdingHandler.sendMessage(text).get("description"));
    }

    @Test
    void createTodoMakesTemplateInstanceAndTask() throws Exception {
        // One answer for each of the three calls a type 0 to-do makes: template, instance and
        // task.
        dingtalk.answer("/topapi/process/save", "{\"errcode\":0,\"result\":{\"process_code\":\"PROC-1\"}}");
        dingtalk.answer("/topapi/process/workrecord/create", "{\"errcode\":0,\"result\":{\"process_instance_id\":\"inst-1\"}}");
        dingtalk.answer("/topapi/process/workrecord/task/create", "{\"errcode\":0,\"tasks\":[{\"task_id\":77,\"userid\":\"u1\"}]}");

        Map<String, Object> result = DingdingHandler.createtodo(todo("0"));

        assertEquals(true, result.get("result"), String.valueOf(result));
        // The returned ids come from the three replies: task_id 77, instance inst-1 and template
        // PROC-1.
        assertEquals("77", result.get("taskid"));
        assertEquals("inst-1", result.get("processinstanceid"));
        assertEquals("PROC-1", result.get("tplid"));
        assertTrue(sent(dingtalk.to("/topapi/process/save").get(0)).contains("\"name\":\"Approve PO-1\""));
        String instance = sent(dingtalk.to("/topapi/process/workrecord/create").get(0));
        assertTrue(instance.contains("\"process_code\":\"PROC-1\"") && instance.contains("\"originator_user_id\":\"u1\""), instance);
        String task = sent(dingtalk.to("/topapi/process/workrecord/task/create").get(0));
        assertTrue(task.contains("\"process_instance_id\":\"inst-1\"") && task.contains("device=mob"), task);

        // With a template and an instance already given, only the task call goes out, so the save
        // and instance counts stay at one.
        DingdingTodoInfo given = todo("0");
        given.setHasDingTpl(true);
        given.setTplProcessCode("PROC-9");
        given.setProcessInstanceId("inst-9");
        DingdingHandler.createtodo(given);
        assertEquals(1, dingtalk.to("/topapi/process/save").size());
        assertEquals(1, dingtalk.to("/topapi/process/workrecord/create").size());
    }

    @Test
    void createTaskTodoPostsToTheUsersTasks() throws Exception {
        // The path holds the unionid un1 from the user lookup, not the user id u1.
        dingtalk.answer("/v1.0/todo/users/un1/tasks", "{\"id\":\"todo-9\"}");

        Map<String, Object> result = DingdingHandler.createtodo(todo("1"));

        assertEquals(true, result.get("result"), String.valueOf(result));
        assertEquals("todo-9", result.get("processinstanceid"));
        Request post = dingtalk.to("/v1.0/todo/users/un1/tasks").get(0);
        // The to-do API takes the token as the query parameter x-acs-dingtalk-access-token, and
        // nothing else is in the query.
        assertEquals("x-acs-dingtalk-access-token=tok", post.query);
        JSONObject body = JSONObject.parseObject(post.body);
        assertEquals("[\"un1\"]", body.getJSONArray("executorIds").toJSONString());
        assertEquals("Approve PO-1", body.getString("subject"));
        assertTrue(sent(dingtalk.to("/topapi/v2/user/get").get(0)).contains("\"userid\":\"u1\""));

        // A lookup error gives a message naming the user id; an empty lookup reply also fails,
        // checked only by the result flag.
        dingtalk.answer("/topapi/v2/user/get", "{\"errcode\":60121,\"errmsg\":\"not found\"}");
        assertEquals("发送失败。创建审批实例失败，原因：用户OpenId:[u1] 不属于本企业成员，请重新配置钉钉OpenId。",
                DingdingHandler.createtodo(todo("1")).get("description"));
        dingtalk.answer("/topapi/v2/user/get", "");
        assertEquals(false, DingdingHandler.createtodo(todo("1")).get("result"));
    }

    @Test
    void dealAndDeleteUpdateBothKindsOfTodo() throws Exception {
        // Answers for both update paths and for the single to-do resource, which takes PUT to
        // finish it and DELETE to remove it.
        dingtalk.answer("/topapi/process/workrecord/task/update", "{\"errcode\":0}");
        dingtalk.answer("/topapi/process/workrecord/update", "{\"errcode\":0}");
        dingtalk.answer("/v1.0/todo/users/un1/tasks/todo-9", "{\"result\":true}");
        DingdingTodoInfo oa = todo("0");
        oa.setProcessInstanceId("inst-1");
        oa.setTaskId("77");
        DingdingTodoInfo task = todo("1");
        task.setProcessInstanceId("todo-9");

        assertEquals(true, DingdingHandler.dealTodo(oa).get("result"));
        assertEquals(true, DingdingHandler.deleteTodo(oa).get("result"));
        assertEquals(true, DingdingHandler.dealTodo(task).get("result"));
        assertEquals(true, DingdingHandler.deleteTodo(task).get("result"));
        // terminate and complete show up as TERMINATED and COMPLETED in the instance updates
        // checked below.
        assertEquals(true, DingdingHandler.updateDingProcessInstanceState("terminate", "inst-1").get("result"));
        assertEquals(true, DingdingHandler.updateDingProcessInstanceState("complete", "inst-1").get("result"));

        List<Request> updates = dingtalk.to("/topapi/process/workrecord/task/update");
        // dealTodo sends COMPLETED with result agree, deleteTodo sends CANCELED.
        assertTrue(sent(updates.get(0)).contains("\"status\":\"COMPLETED\"") && sent(updates.get(0)).contains("\"result\":\"agree\""));
        assertTrue(sent(updates.get(1)).contains("\"status\":\"CANCELED\""));
        List<Request> todoCalls = dingtalk.to("/v1.0/todo/users/un1/tasks/todo-9");
        assertEquals("PUT", todoCalls.get(0).method);
        assertTrue(todoCalls.get(0).body.contains("\"done\":true"));
        assertEquals("DELETE", todoCalls.get(1).method);
        List<Request> instances = dingtalk.to("/topapi/process/workrecord/update");
        assertTrue(sent(instances.get(0)).contains("\"status\":\"TERMINATED\"") && sent(instances.get(0)).contains("\"result\":\"agree\""));
        assertTrue(sent(instances.get(1)).contains("\"status\":\"COMPLETED\""));

        // With the answers switched, a task update fails with DingTalk's errmsg in the
        // description, and an empty to-do reply makes dealTodo fail.
        dingtalk.answer("/topapi/process/workrecord/task/update", "{\"errcode\":33,\"errmsg\":\"gone\"}");
        assertEquals("发送失败。更新待办状态失败，原因：gone。", DingdingHandler.dealTodo(oa).get("description"));
        dingtalk.answer("/v1.0/todo/users/un1/tasks/todo-9", "");
        assertEquals(false, DingdingHandler.dealTodo(task).get("result"));
    }

    @Test
    void queryMergesOaTasksWithEveryTodoPage() {
        dingtalk.answer("/topapi/process/workrecord/task/query", "{\"errcode\":0,\"result\":{\"has_more\":false,"
                + "\"list\":[{\"task_id\":1,\"instance_id\":\"i1\",\"title\":\"OA task\",\"url\":\"http://erp/1\"}]}}");
        dingtalk.answer("/v1.0/todo/users/un1/org/tasks/query", request -> "0".equals(JSONObject.parseObject(request.body).getString("nextToken"))
                ? "{\"todoCards\":[{\"taskId\":\"t1\",\"subject\":\"Todo 1\"}],\"nextToken\":\"2\"}"
                : "{\"todoCards\":[{\"taskId\":\"t2\",\"subject\":\"Todo 2\"}]}");

        // Expects 1 OA task plus 2 to-do cards, 3 results in all, with the OA task first and the
        // last page's card last.
        Map<String, Object> result = DingdingHandler.queryDDTask("u1", 0, 10, 0);

        assertEquals(0L, result.get("errcode"));
        assertEquals(false, result.get("has_more"));
        List<Map<String, Object>> tasks = (List<Map<String, Object>>) result.get("result");
        assertEquals(3, tasks.size());
        assertEquals("OA task", tasks.get(0).get("title"));
        assertEquals("Todo 2", tasks.get(2).get("title"));
        assertEquals(2, dingtalk.to("/v1.0/todo/users/un1/org/tasks/query").size());

        // A query starting at offset 10 leaves the to-do request count at 2, so no to-do pages are
        // fetched for it.
        DingdingHandler.queryDDTask("u1", 10, 10, 0);
        assertEquals(2, dingtalk.to("/v1.0/todo/users/un1/org/tasks/query").size());
    }

    @Test
    void queryGivesNoTodosWhenTheUserLookupFails() {
        // A failed user lookup gives an empty list and no to-do query at all.
        dingtalk.answer("/topapi/v2/user/get", "{\"errcode\":60121}");
        assertEquals(Collections.emptyList(), DingdingTodoUtils.queryDDTask("tok", "u1"));
        assertEquals(0, dingtalk.to("/v1.0/todo/users/un1/org/tasks/query").size());
    }

    @Test
    void recallCheckCancelAndCustomHooksWork() {
        dingtalk.answer("/topapi/message/corpconversation/recall", "{\"errcode\":0}");
        dingtalk.answer("/topapi/message/corpconversation/getsendresult", "{\"errcode\":0,\"send_result\":{\"read_user_id_list\":[\"u1\"]}}");
        dingtalk.answer("/topapi/process/workrecord/taskgroup/cancel", "{\"errcode\":0,\"result\":true}");

        // Recall, send-result check and task group cancel each return the parsed reply; the
        // request bodies carry the message task id as a string and the activity id.
        assertEquals(0, DingdingMessageUtils.recallMessage(888L, "tok", 4711L).getIntValue("errcode"));
        assertEquals("[\"u1\"]", DingdingMessageUtils.checkMessageResult(888L, "tok", 4711L)
                .getJSONObject("send_result").getJSONArray("read_user_id_list").toJSONString());
        assertEquals(true, DingdingTodoUtils.cancleTodo(888L, "tok", "inst-1", "act-1").getBoolean("result"));
        assertTrue(dingtalk.to("/topapi/message/corpconversation/recall").get(0).body.contains("\"msg_task_id\":\"4711\""));
        assertTrue(dingtalk.to("/topapi/process/workrecord/taskgroup/cancel").get(0).body.contains("act-1"));

        // Custom token and agent id come from the dingding channel written in start().
        assertEquals("tok", DingdingHandler.getCustomAccessToken());
        // With tenant_dingding_host set, wrapDingdingUrl replaces the dd.domain part of the URL
        // with the proxy host; a trailing slash on dd.domain gives the same result.
        System.setProperty("tenant_dingding_host", "http://proxy.example");
        assertEquals("http://proxy.example/topapi/x", DingdingMessageUtils.wrapDingdingUrl(dingtalk.url() + "/topapi/x"));
        System.setProperty("dd.domain", dingtalk.url() + "/");
        assertEquals("http://proxy.example/topapi/x", DingdingMessageUtils.wrapDingdingUrl(dingtalk.url() + "/topapi/x"));

        assertEquals("888", DingdingHandler.getCustomAgentId());
        // Drains script calls kept from earlier tests, so the four polls below see only this
        // test's calls, in order.
        while (DispatchServiceHelper.pollScriptCall() != null) {
            // start with no kept script calls
        }
        Map<String, Object> params = Collections.singletonMap("k", "v");
        // Each hook returns null here and records a call named kd_workflow_dingding_ plus the
        // action, whose parameters are the very same map object.
        assertNull(DingdingHandler.invokeCustomCreateTodo(params));
        assertNull(DingdingHandler.invokeCustomDealTodo(params));
        assertNull(DingdingHandler.invokeCustomDeleteTodo(params));
        assertNull(DingdingHandler.invokeCustomSendMessage(params));
        for (String script : new String[]{"create_todo", "deal_todo", "delete_todo", "send_message"}) {
            Object[] call = DispatchServiceHelper.pollScriptCall();
            assertEquals("kd_workflow_dingding_" + script, call[0]);
            assertSame(params, call[1]);
        }
    }

    @Test
    void todoUrlKeepsOnlyMobileFormParameters() {
        // formId, appId, pCaption and fromyzj are removed; mb_formId and id stay, placed after the
        // app parameters and before device=mob.
        assertEquals("http://erp/m.html?&apptype=dd&corpid=corp&appkey=" + appKey + "&agentid=888&mb_formId=m&id=1&device=mob",
                DingdingHandler.wrapDingdingUrl("http://erp/m.html?formId=wf&appId=x&pCaption=y&fromyzj=1&mb_formId=m&id=1"));
    }

    @Test
    void failuresComeBackAsTheCodeSays() {
        // Nothing is expected to answer at this address, so the SDK call throws and recallMessage
        // returns code 101.
        System.setProperty("dd.domain", "http://127.0.0.1:1");
        assertEquals("101", DingdingMessageUtils.recallMessage(888L, "tok", 1L).getString("errcode"));

        // An empty channel file: createtodo reports the missing DingTalk service and the custom
        // agent id is null.
        TestSupport.channels("{}");
        assertEquals("发送失败。未配置钉钉服务，请在系统管理-消息平台检查", DingdingHandler.createtodo(todo("0")).get("description"));
        assertNull(DingdingHandler.getCustomAgentId());
    }
}
