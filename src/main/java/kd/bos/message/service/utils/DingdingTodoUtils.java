package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskCreateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskUpdateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskgroupCancelRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskCreateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskUpdateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskgroupCancelResponse;
import com.taobao.api.ApiException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉待办处理工具
 */
public class DingdingTodoUtils {

    private static Log logger = LogFactory.getLog(DingdingTodoUtils.class);

    /**
     * These are the keys of the status pair that results are read with and written to. Here 0
     * means success and 101 marks an exception caught in this class, while other positive values
     * come unchanged from DingTalk.
     */
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";

    /**
     * OA钉钉待办创建处理
     *
     * @param agentId     应用微应用ID
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    public static JSONObject createTodo(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        logger.debug("DingdingTodoUtils--createTodo--创建待办begin" + todoInfo);
        OapiProcessWorkrecordTaskCreateRequest.TaskTopVo taskVo = new OapiProcessWorkrecordTaskCreateRequest.TaskTopVo();
        taskVo.setUserid(todoInfo.getUserId());
        taskVo.setUrl(todoInfo.getTodoUrl());
        List<OapiProcessWorkrecordTaskCreateRequest.TaskTopVo> tasks = new ArrayList<>();
        tasks.add(taskVo);

        OapiProcessWorkrecordTaskCreateRequest.SaveTaskRequest saveRequest = new OapiProcessWorkrecordTaskCreateRequest.SaveTaskRequest();
        saveRequest.setAgentid(agentId);
        saveRequest.setProcessInstanceId(todoInfo.getProcessInstanceId());
        saveRequest.setTasks(tasks);

        OapiProcessWorkrecordTaskCreateRequest req = new OapiProcessWorkrecordTaskCreateRequest();
        req.setRequest(saveRequest);
        OapiProcessWorkrecordTaskCreateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            // The endpoint is the configured DingTalk domain with the API path appended. The full
            // URL then passes through wrapDingdingUrl before the client is built.
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/create";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingTodoUtils--createTodo--创建待办成功");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingTodoUtils--createTodo--创建待办api抛出异常，msg:" + e.getMessage());
            // Only ApiException is caught here. The OA methods store errcode as the string "101",
            // whereas the non-OA methods below store the integer 101.
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * OA钉钉更新待办状态
     *
     * @param agentId           应用id
     * @param accessToken       accessToken
     * @param processInstanceId 流程实例ID
     * @param taskId            任务id
     * @param status            状态
     * @param result            操作结果
     */
    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String processInstanceId, Long taskId,
                                              String status, String result) {
        // Changes the status and result of one existing task, found by taskId inside the given
        // process instance. status and result are passed to DingTalk without any check.
        logger.debug("DingdingTodoUtils--updateTodoStatus--更新待办状态");
        // As in createTodo, the request carries a single task, so a batch of updates needs one
        // call per task.
        OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo taskVo = new OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo();
        taskVo.setTaskId(taskId);
        taskVo.setStatus(status);
        taskVo.setResult(result);
        List<OapiProcessWorkrecordTaskUpdateRequest.TaskTopVo> tasks = new ArrayList<>();
        tasks.add(taskVo);

        OapiProcessWorkrecordTaskUpdateRequest req = new OapiProcessWorkrecordTaskUpdateRequest();
        OapiProcessWorkrecordTaskUpdateRequest.UpdateTaskRequest updateRequest = new OapiProcessWorkrecordTaskUpdateRequest.UpdateTaskRequest();
        updateRequest.setAgentid(agentId);
        updateRequest.setProcessInstanceId(processInstanceId);
        updateRequest.setTasks(tasks);
        req.setRequest(updateRequest);
        OapiProcessWorkrecordTaskUpdateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/update";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingTodoUtils--updateTodoStatus--更新待办状态成功");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingTodoUtils--updateTodoStatus--更新待办抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 批量取消待办
     *
     * @param agentId 应用ID
     * @param accessToken accessToken
     * @param processInstanceId 工作流实例ID
     * @param activityId    节点ID
     */
    public static JSONObject cancleTodo(Long agentId, String accessToken, String processInstanceId, String activityId) {
        // Cancels every task of one activity in a process instance in a single request. No task
        // ids are sent, because DingTalk selects the tasks from processInstanceId and activityId.
        logger.debug("DingdingTodoUtils--cancleTodo--批量更新待办状态begin");

        OapiProcessWorkrecordTaskgroupCancelRequest req = new OapiProcessWorkrecordTaskgroupCancelRequest();
        OapiProcessWorkrecordTaskgroupCancelRequest.UpdateTaskRequest updateRequest = new OapiProcessWorkrecordTaskgroupCancelRequest.UpdateTaskRequest();
        updateRequest.setAgentid(agentId);
        updateRequest.setProcessInstanceId(processInstanceId);
        updateRequest.setActivityId(activityId);
        req.setRequest(updateRequest);
        OapiProcessWorkrecordTaskgroupCancelResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/taskgroup/cancel";
            // The URL is built the same way as in createTodo and updateTodoStatus, with only the
            // path differing. A failure arrives either as a DingTalk errcode in the body or as
            // errcode "101" from the catch below.
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingTodoUtils--cancleTodo--批量更新待办状态成功");
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingTodoUtils--cancleTodo--批量更新待办抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 钉钉新增待办任务(非OA)
     *
     * @param agentId     应用微应用ID
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    public static JSONObject createTodoTask(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        JSONObject dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        return createTodoTask(agentId, accessToken, todoInfo, dingDingUser);
    }

    /**
     * 钉钉新增待办任务(非OA)
     *
     * @param agentId     应用微应用ID
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    private static JSONObject createTodoTask(Long agentId, String accessToken, DingdingTodoInfo todoInfo,
                                             JSONObject dingDingUser) {
        // A null user triggers one more lookup. If it is still null, an empty object with no
        // errcode is returned and nothing is created.
        if (dingDingUser == null) {
            dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        }
        JSONObject resultJson = new JSONObject();
        if (dingDingUser == null) {
            return resultJson;
        }
        // A missing or positive errcode from the user lookup is returned as the result itself. The
        // caller therefore sees the lookup's own errcode and errmsg, for example the rewritten
        // 60121 message.
        if (dingDingUser.getInteger(ERRORCODE) == null || dingDingUser.getInteger(ERRORCODE) > 0) {
            return dingDingUser;
        }
        String unionid = dingDingUser.getJSONObject("result").getString("unionid");
        JSONObject messageBody = new JSONObject();
        messageBody.put("sourceId", DBServiceHelper.genStringId());
        messageBody.put("subject", todoInfo.getTitle());
        messageBody.put("creatorId", unionid);
        messageBody.put("description", todoInfo.getContent());
        JSONArray executorIds = new JSONArray();
        executorIds.add(unionid);
        messageBody.put("executorIds", executorIds);
        JSONObject detailUrl = new JSONObject();
        detailUrl.put("appUrl", todoInfo.getTodoUrl());
        detailUrl.put("pcUrl", todoInfo.getTodoUrl());
        messageBody.put("detailUrl", detailUrl);
        JSONObject notifyConfigs = new JSONObject();
        notifyConfigs.put("dingNotify", "1");
        notifyConfigs.put("sendAssistantChat", true);
        messageBody.put("notifyConfigs", notifyConfigs);
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json;charset=UTF-8");
            header.put("Content-Type", "application/json;charset=UTF-8");
            // Passing a null task id makes buildTasksUrl end the path at /tasks, which is the
            // address used for creation.
            String url = buildTasksUrl(unionid, accessToken, null);
            String result = HttpClientUtils.postjson(url, header, messageBody.toJSONString());
            // An empty response counts as a failure. The message points to the
            // permission-application address taken from WorkflowNetworkConfigProperties and ends
            // as errcode 101 in the catch.
            if (StringUtils.isEmpty(result)) {
                throw new Exception(String.format(ResManager.loadKDString("创建钉钉待办失败，请检查是否开通待办任务接口权限，接口权限申请参考：%s", "DingdingTodoUtils_0", "bos-mservice-message"), WorkflowNetworkConfigProperties.getDingdingAddPermissionApi()));
            }
            logger.debug("DingdingTodoUtils--createTodoTask--创建待办(非OA)返回:" + result);
            // Any non-empty response that parses as JSON is marked errcode 0, whatever it
            // contains. Text that is not JSON throws, and the catch records it as 101.
            resultJson = JSONObject.parseObject(result);
            resultJson.put(ERRORCODE, 0);
            logger.info("DingdingTodoUtils--createTodoTask--创建待办(非OA)成功");
        } catch (Exception e) {
            logger.warn("DingdingTodoUtils--createTodoTask--创建待办(非OA)api抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, 101);
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 钉钉更新待办任务为已完成(非OA)
     *
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    public static JSONObject updateTodoTask(String accessToken, DingdingTodoInfo todoInfo) {
        JSONObject dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        return updateTodoTask(accessToken, todoInfo, dingDingUser);
    }

    /**
     * 钉钉更新待办任务为已完成(非OA)
     *
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    private static JSONObject updateTodoTask(String accessToken, DingdingTodoInfo todoInfo, JSONObject dingDingUser) {
        // Marks the DingTalk task as done by sending subject and done=true with HTTP PUT. The user
        // checks follow the same rules as in createTodoTask.
        logger.info("DingdingTodoUtils--updateTodoTask--更新待办(非OA)begin" + todoInfo);
        if (dingDingUser == null) {
            dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        }
        JSONObject resultJson = new JSONObject();
        if (dingDingUser == null) {
            return resultJson;
        }
        if (dingDingUser.getInteger(ERRORCODE) == null || dingDingUser.getInteger(ERRORCODE) > 0) {
            return dingDingUser;
        }
        String unionid = dingDingUser.getJSONObject("result").getString("unionid");
        JSONObject messageBody = new JSONObject();
        messageBody.put("subject", todoInfo.getTitle());
        messageBody.put("done", true);
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json;charset=UTF-8");
            header.put("Content-Type", "application/json;charset=UTF-8");
            String url = buildTasksUrl(unionid, accessToken, todoInfo.getProcessInstanceId());
            String result = HttpClientUtils.putjson(url, header, messageBody.toJSONString());
            logger.debug("DingdingTodoUtils--updateTodoTask--更新待办(非OA)返回:" + result);
            // A blank reply is turned into an IOException, so it ends as errcode 101 rather than
            // as a null parse result.
            if (StringUtils.isBlank(result)) {
                throw new IOException("updateTodoTask.result is null" + result);
            }
            resultJson = JSONObject.parseObject(result);
            resultJson.put(ERRORCODE, 0);
            logger.info("DingdingTodoUtils--updateTodoTask--更新待办(非OA)成功");
        } catch (Exception e) {
            logger.warn("DingdingTodoUtils--updateTodoTask--更新待办(非OA)api抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, 101);
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 钉钉删除待办任务(非OA)
     *
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    public static JSONObject deleteTodoTask(String accessToken, DingdingTodoInfo todoInfo) {
        JSONObject dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        return deleteTodoTask(accessToken, todoInfo, dingDingUser);
    }

    /**
     * 钉钉删除待办任务(非OA)
     *
     * @param accessToken accessToken
     * @param todoInfo    待办信息
     */
    private static JSONObject deleteTodoTask(String accessToken, DingdingTodoInfo todoInfo, JSONObject dingDingUser) {
        logger.debug("DingdingTodoUtils--deleteTodoTask--删除待办(非OA)begin" + todoInfo);
        if (dingDingUser == null) {
            dingDingUser = getDingdingUser(accessToken, todoInfo.getUserId());
        }
        JSONObject resultJson = new JSONObject();
        if (dingDingUser == null) {
            return resultJson;
        }
        if (dingDingUser.getInteger(ERRORCODE) == null || dingDingUser.getInteger(ERRORCODE) > 0) {
            return dingDingUser;
        }
        String unionid = dingDingUser.getJSONObject("result").getString("unionid");
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json;charset=UTF-8");
            header.put("Content-Type", "application/json;charset=UTF-8");
            String url = buildTasksUrl(unionid, accessToken, todoInfo.getProcessInstanceId());
            // deleteClient never throws an IOException. It returns either the HTTP reason phrase
            // or the exception message, so network errors also arrive here as text.
            String result = deleteClient(url);
            logger.debug("DingdingTodoUtils--deleteTodoTask--删除待办(非OA)返回:" + result);
            // "OK" is the HTTP reason phrase returned by deleteClient, not a JSON body, so it is
            // taken as success without parsing. Any other text is parsed; if it is blank or not
            // JSON the result becomes errcode 101.
            if (StringUtils.equals(result, "OK")) {
                resultJson.put(ERRORCODE, 0);
                return resultJson;
            }
            if (StringUtils.isBlank(result)) {
                throw new IOException("deleteTodoTask.result is null" + result);
            }
            resultJson = JSONObject.parseObject(result);
            resultJson.put(ERRORCODE, 0);
            logger.info("DingdingTodoUtils--deleteTodoTask--删除待办(非OA)成功");
        } catch (Exception e) {
            logger.warn("DingdingTodoUtils--deleteTodoTask--删除待办(非OA)api抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, 101);
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 钉钉查询待办任务
     *
     * @param accessToken accessToken
     * @param openid      用户openid
     */
    public static List<Map<String, String>> queryDDTask(String accessToken, String openid) {
        JSONObject dingDingUser = getDingdingUser(accessToken, openid);
        return queryDDTask(accessToken, openid, dingDingUser);
    }

    /**
     * 钉钉查询待办任务
     *
     * @param accessToken    accessToken
     * @param openid         用户openid
     * @param dingDingUser   钉钉人员信息
     * @return 待办列表
     */
    private static List<Map<String, String>> queryDDTask(String accessToken, String openid,
                                                         JSONObject dingDingUser) {
        // Collects all undone tasks of the user across every result page into a list of maps with
        // keys taskId and title. When the lookup fails, an empty list is returned.
        logger.debug("DingdingTodoUtils--queryDDTask--查询待办(非OA)begin" + openid);
        if (dingDingUser == null) {
            dingDingUser = getDingdingUser(accessToken, openid);
        }
        List<Map<String, String>> resultList = new ArrayList<>();
        // This check is stricter than the create, update and delete paths: any errcode other than
        // 0 rejects the user, negative values included.
        if (dingDingUser == null || dingDingUser.getInteger(ERRORCODE) == null
                || dingDingUser.getInteger(ERRORCODE) != 0) {
            logger.error("DingdingTodoUtils--queryDDTask--查询待办(非OA)error:" + dingDingUser.toJSONString());
            return resultList;
        }
        String unionid = dingDingUser.getJSONObject("result").getString("unionid");
        try {
            // The first page is requested with nextToken "0", and buildTaskResultData then follows
            // the returned tokens.
            JSONObject resultJson = queryDDTaskData(accessToken, unionid, "0");

            if (null != resultJson && !resultJson.isEmpty()) {
                DingdingTodoUtils.buildTaskResultData(resultJson, resultList, unionid, accessToken);
            }
            logger.info("DingdingTodoUtils--queryDDTask--查询待办(非OA)result:" + resultList.size());
        } catch (Exception e) {
            logger.warn("DingdingTodoUtils--createTodoTask--查询待办(非OA)api抛出异常，msg:" + e.getMessage());
        }
        return resultList;
    }

    /**
     * Fetches one page of the user's tasks that are not done by POSTing nextToken and isDone=false
     * to the configured query base plus unionid and /org/tasks/query, with the token in the query
     * string. On an IOException it returns an empty object; JSON parse errors are not caught here.
     */
    public static JSONObject queryDDTaskData(String accessToken, String unionid, String nextToken) {
        JSONObject messageBody = new JSONObject();
        messageBody.put("nextToken", nextToken);
        messageBody.put("isDone", false);

        JSONObject resultJson = new JSONObject();
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json;charset=UTF-8");
            header.put("Content-Type", "application/json;charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(WorkflowNetworkConfigProperties.getDingdingQueryTaskUrl());
            sb.append(unionid);
            sb.append("/org/tasks/query");
            sb.append("?x-acs-dingtalk-access-token=");
            sb.append(accessToken);
            String url = DingdingMessageUtils.wrapDingdingUrl(sb.toString());
            String result = HttpClientUtils.postjson(url, header, messageBody.toJSONString());
            logger.debug("DingdingTodoUtils--queryDDTask--查询待办(非OA)返回:" + result);
            resultJson = JSONObject.parseObject(result);
        } catch (IOException e) {
            logger.warn("DingdingTodoUtils--createTodoTask--查询待办(非OA)api抛出异常，msg:" + e.getMessage());
        }
        return resultJson;
    }

    public static void buildTaskResultData(JSONObject resultJson, List<Map<String, String>> resultList,
                                           String unionid, String accessToken) {
        if (null != resultJson.get("todoCards")) {
            if (!resultJson.getJSONArray("todoCards").isEmpty()) {
                for (Object todoCard : resultJson.getJSONArray("todoCards")) {
                    JSONObject cardJson = (JSONObject) todoCard;
                    Map<String, String> item = new HashMap<>();
                    item.put("taskId", cardJson.getString("taskId"));
                    item.put("title", cardJson.getString("subject"));
                    resultList.add(item);
                }
            }
        }
        // 存在下一页时继续查询
        if (null != resultJson.get("nextToken")) {
            // The chain ends when a page has no nextToken. A failed fetch returns an empty object,
            // which also stops the recursion and keeps what has been collected so far.
            resultJson = DingdingTodoUtils.queryDDTaskData(accessToken, unionid, resultJson.getString("nextToken"));
            DingdingTodoUtils.buildTaskResultData(resultJson, resultList, unionid, accessToken);
        }
    }

    /**
     * OA钉钉根据openid获取详细信息
     *
     * @param accessToken accessToken
     * @param openId      用户OpenId
     */
    private static JSONObject getDingdingUser(String accessToken, String openId) {
        // Looks up a DingTalk user by userid through topapi/v2/user/get, with the access token in
        // the query string. The returned object carries errcode 0 together with the user in
        // result, which the other methods read unionid from.
        logger.debug("DingdingTodoUtils--getDingdingUser--查询钉钉人员begin" + openId);
        JSONObject messageBody = new JSONObject();
        messageBody.put("userid", openId);

        JSONObject resultJson = new JSONObject();
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json;charset=UTF-8");
            header.put("Content-Type", "application/json;charset=UTF-8");
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = String.format("%stopapi/v2/user/get?access_token=%s", RevProxyUtil.addSlash(ddDomain), accessToken);
            url = DingdingMessageUtils.wrapDingdingUrl(url);
            String result = HttpClientUtils.postjson(url, header, messageBody.toJSONString());
            // A blank reply becomes errcode 101 through the IOException catch below.
            if (StringUtils.isBlank(result)) {
                throw new IOException("getDingdingUser.result is null" + result);
            }
            resultJson = JSONObject.parseObject(result);
            logger.debug("DingdingTodoUtils--getDingdingUser--查询钉钉人员返回:" + result);
            // A positive errcode is returned as DingTalk sent it. Only 60121 has its errmsg
            // replaced with a localized message that names the openId.
            if (resultJson.getInteger(ERRORCODE) > 0) {
                if (60121 == resultJson.getInteger(ERRORCODE)) {
                    resultJson.put(ERRORMSG, String.format(ResManager.loadKDString("用户OpenId:[%s] 不属于本企业成员，请重新配置钉钉OpenId", "DingdingTodoUtils_1", "bos-mservice-message"), openId));
                }
                return resultJson;
            }
            // A reply that passes the errcode check but has no result object is still treated as a
            // failure. The 101 is then written into the already parsed reply, next to its original
            // fields.
            if (null == resultJson.get("result")) {
                throw new IOException("getDingdingUser.result is null" + result);
            }
            // errcode is written back as the integer 0. The callers' checks for "> 0" and "!= 0"
            // then see a uniform success value.
            resultJson.put(ERRORCODE, 0);
        } catch (IOException e) {
            logger.warn("DingdingTodoUtils--getDingdingUser--查询钉钉人员api抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, 101);
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 构建url
     *
     * @param unionid     查询人员unionid
     * @param accessToken accessToken
     * @param taskId      待办唯一标识
     * @return String
     */
    private static String buildTasksUrl(String unionid, String accessToken, String taskId) {
        // The URL has the form base + unionid + "/tasks" [+ "/" + taskId] +
        // "?x-acs-dingtalk-access-token=" + token. For example, unionid "u1" with taskId "t9" ends
        // in "u1/tasks/t9?x-acs-dingtalk-access-token=...". The base is joined directly to unionid
        // with no separator added, and no value is URL-encoded.
        StringBuilder sb = new StringBuilder();
        sb.append(WorkflowNetworkConfigProperties.getDingdingQueryTaskUrl());
        sb.append(unionid);
        sb.append("/tasks");
        if (null != taskId) {
            sb.append("/");
            sb.append(taskId);
        }
        sb.append("?x-acs-dingtalk-access-token=");
        sb.append(accessToken);
        String url = sb.toString();
        return DingdingMessageUtils.wrapDingdingUrl(url);
    }

    /**
     * 删除请求
     *
     * @param url url
     * @return String
     */
    private static String deleteClient(String url) {
        // Sends an HTTP DELETE with a JSON content type and no body through a plain
        // HttpURLConnection. The connection is always disconnected in finally.
        String result = "";
        HttpURLConnection con = null;
        try {
            URL targetUrl = new URL(url);
            con = (HttpURLConnection) targetUrl.openConnection();
            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // 发送请求
            con.getResponseCode();
            // The reason phrase of the status line is returned, not the response body. A 200 reply
            // therefore yields "OK", which deleteTodoTask checks for.
            result = con.getResponseMessage();
        } catch (IOException e) {
            // Returning the exception message instead of throwing lets deleteTodoTask handle
            // connection failures the same way as unexpected replies.
            return e.getMessage();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }
}
