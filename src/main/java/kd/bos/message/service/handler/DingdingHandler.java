package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskQueryRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskQueryResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingMessageUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉渠道处理类
 */
public class DingdingHandler {
    private static Log logger = LogFactory.getLog(DingdingHandler.class);

    /**
     * Key under which the DingTalk channel settings are cached; every lookup in this class uses
     * it.
     */
    private static final String DINGDING = "dingding";
    private static final String TASKS = "1";// 使用待办任务

    /**
     * Resource key for the "light app not configured" text shown when the agent id is blank.
     */
    private static final String DINGDINGHANDLER_7 = "DingdingHandler_7";


    /**
     * Returned as the result message whenever the token lookup yields a blank value; the operation
     * stops there without calling DingTalk.
     */
    private static final String TOKENISNULL = "accessToken is null, send messsgae is terminated";
    private static final String ERRORCODE = "errcode";
    // 自定义脚本名
    private static final String CUSTOM_SCRIPT_CREATE_TODO = "kd_workflow_dingding_create_todo";
    /**
     * Script names passed to the dispatched script service by the invokeCustom* methods below.
     */
    private static final String CUSTOM_SCRIPT_DEAL_TODO = "kd_workflow_dingding_deal_todo";
    private static final String CUSTOM_SCRIPT_DELETE_TODO = "kd_workflow_dingding_delete_todo";
    private static final String CUSTOM_SCRIPT_SEND_MESSAGE = "kd_workflow_dingding_send_message";


    /**
     * Localized text from the "bos-mservice-message" resource, returned by every operation when
     * the DingTalk channel is not configured.
     */
    private static String getNotConfiguredMessage() {
        return ResManager.loadKDString("未配置钉钉服务，请在系统管理-消息平台检查", "DingdingHandler_0",
                "bos-mservice-message");
    }

    /**
     * 创建待办
     *
     * @param todoInfo
     * @return
     */
    public static Map<String, Object> createtodo(DingdingTodoInfo todoInfo) {
        // The channel must exist before anything else; without it there are no app key, secret or
        // agent id to work with.
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        wrapDingdingTaskUrl(todoInfo, dingCacheInfo);
        // Long.valueOf throws NumberFormatException when the configured agent id is blank or not
        // numeric; unlike updateDingProcessInstanceState, this method has no blank check first.
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        if (TASKS.equals(todoInfo.getType())) {
            JSONObject todoResult = DingdingTodoUtils.createTodoTask(agentId, accessToken, todoInfo);
            if (todoResult.getInteger("errcode") != 0) {
                // On failure the DingTalk errcode is copied into the result map as well, so
                // callers can tell the error apart; the other failure branches below return only
                // the message.
                Map<String, Object> errorResult = MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建审批实例失败，原因：%s。", "DingdingHandler_2", "bos-mservice-message"), todoResult.getString("errmsg")));
                errorResult.put("errcode", todoResult.get("errcode"));
                return errorResult;
            }
            Map<String, Object> result = MessageUtils.wrapResult("success");
            // The task id returned here is a newly generated local id from the "wf_msg_dingtodo"
            // sequence, not an id from DingTalk; the DingTalk id travels as processinstanceid.
            result.put("taskid", DBServiceHelper.genLongIds("wf_msg_dingtodo", 1)[0]);
            result.put("processinstanceid", todoResult.get("id"));
            return result;
        }
        boolean hasDingTpl = todoInfo.isHasDingTpl();
        String processCode = null;
        // A template is created when the caller reports none or when no process code is known, so
        // an object flagged as having a template but lacking the code still gets a new one.
        if (!hasDingTpl || StringUtils.isEmpty(todoInfo.getTplProcessCode())) {

            JSONObject tplResult = DingdingTemplateUtils.createTemplate(agentId, accessToken, todoInfo);
            if (tplResult.getInteger("errcode") != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建审批模板失败，原因：%s。", "DingdingHandler_1", "bos-mservice-message"), tplResult.getString("errmsg")));
            }
            processCode = tplResult.getJSONObject("result").getString("process_code");
            wrapTemplate(processCode, dingCacheInfo, todoInfo);
        }
        if (StringUtils.isBlank(todoInfo.getProcessInstanceId())) {

            JSONObject instanceResult = DingdingProcessInstanceUtils.createProcessInstance(agentId, accessToken, todoInfo);
            if (instanceResult.getInteger("errcode") != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建审批实例失败，原因：%s。", "DingdingHandler_2", "bos-mservice-message"), instanceResult.getString("errmsg")));
            }

            String processInstanceId = instanceResult.getJSONObject("result").getString("process_instance_id");
            todoInfo.setProcessInstanceId(processInstanceId);

        }
        JSONObject todoResult = DingdingTodoUtils.createTodo(agentId, accessToken, todoInfo);
        if (todoResult.getInteger("errcode") != 0) {
            return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建待办失败，原因：%s。", "DingdingHandler_3", "bos-mservice-message"), todoResult.getString("errmsg")));
        }

        Map<String, Object> result = MessageUtils.wrapResult("success");
        // Only the first entry of the returned tasks array is reported, taken as its task_id
        // string.
        result.put("taskid", todoResult.getJSONArray("tasks").getJSONObject(0).getString("task_id"));
        result.put("processinstanceid", todoInfo.getProcessInstanceId());
        result.put("tplid", todoInfo.getTplProcessCode());
        return result;
    }

    /**
     * 处理待办
     *
     * @param todoInfo
     * @return
     */
    public static Map<String, Object> dealTodo(DingdingTodoInfo todoInfo) {
        if (TASKS.equals(todoInfo.getType())) {
            MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
            if (dingCacheInfo == null) {
                return MessageUtils.wrapResult(getNotConfiguredMessage());
            }
            String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult(TOKENISNULL);
            }
            JSONObject todoResult = DingdingTodoUtils.updateTodoTask(accessToken, todoInfo);
            if (todoResult.getInteger("errcode") != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败，原因：%s。", "DingdingHandler_4", "bos-mservice-message"), todoResult.getString("errmsg")));
            }
            return MessageUtils.wrapResult("success");
        }
        // The string task id is parsed to Long here; a non-numeric value throws
        // NumberFormatException before any DingTalk call.
        return dealTodo(todoInfo.getProcessInstanceId(), Long.valueOf(todoInfo.getTaskId()));
    }


    /**
     * 处理待办状态
     *
     * @param processInstanceId
     * @param taskId
     * @return
     */
    public static Map<String, Object> dealTodo(String processInstanceId, Long taskId) {
        logger.info("DingdingHandler--dealTodo--处理待办状态 " + processInstanceId + " taskId: " + taskId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        String status = TodoStatus.COMPLETED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId, accessToken, processInstanceId, taskId, status, result);
        if (todoResult.getInteger("errcode") != 0) {
            return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败，原因：%s。", "DingdingHandler_4", "bos-mservice-message"), todoResult.getString("errmsg")));
        }
        return MessageUtils.wrapResult("success");
    }

    /**
     * 删除待办
     *
     * @param todoInfo
     * @return
     */
    public static Map<String, Object> deleteTodo(DingdingTodoInfo todoInfo) {
        if (TASKS.equals(todoInfo.getType())) {
            MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
            if (dingCacheInfo == null) {
                return MessageUtils.wrapResult(getNotConfiguredMessage());
            }
            String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult(TOKENISNULL);
            }
            JSONObject todoResult = DingdingTodoUtils.deleteTodoTask(accessToken, todoInfo);
            if (todoResult.getInteger("errcode") != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败，原因：%s。", "DingdingHandler_4", "bos-mservice-message"), todoResult.getString("errmsg")));
            }
            return MessageUtils.wrapResult("success");
        }
        // As in dealTodo, the task id string must parse as a Long.
        return deleteTodo(todoInfo.getProcessInstanceId(), Long.valueOf(todoInfo.getTaskId()));
    }


    /**
     * 删除钉钉待办状态
     *
     * @param processInstanceId
     * @param taskId
     * @return
     */
    public static Map<String, Object> deleteTodo(String processInstanceId, Long taskId) {
        logger.info("DingdingHandler--dealTodo--处理待办状态 " + processInstanceId + " taskId: " + taskId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        String status = TodoStatus.TERMINATED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        status = TodoStatus.CANCELED.getNumber();
        JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId, accessToken, processInstanceId, taskId, status, result);
        logger.info("删除钉钉待办返回信息");
        if (todoResult.getInteger("errcode") != 0) {
            return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败，原因：%s。", "DingdingHandler_4", "bos-mservice-message"), todoResult.getString("errmsg")));
        }
        return MessageUtils.wrapResult("success");
    }

    /**
     * 更新钉钉实例状态
     *
     * @param processInstState
     * @param dingProcessInstanceId
     * @return
     */
    public static Map<String, Object> updateDingProcessInstanceState(String processInstState, String dingProcessInstanceId) {
        logger.info("DingdingHandler--dealTodo--update钉钉实例状态 " + dingProcessInstanceId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        // Checks the agent id before Long.valueOf so a blank value gives a readable message
        // instead of a NumberFormatException.
        if (StringUtils.isBlank(dingCacheInfo.getAgentid())) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置钉钉轻应用。", DINGDINGHANDLER_7, "bos-mservice-message"));
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        String status = TodoStatus.COMPLETED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        // Any state other than "terminate" (compared ignoring case) finishes the instance as
        // COMPLETED; the result is AGREE in both cases. For example "TERMINATE" gives TERMINATED
        // and "end" gives COMPLETED.
        if (processInstState.equalsIgnoreCase("terminate")) {
            status = TodoStatus.TERMINATED.getNumber();
        }
        JSONObject processInstanceResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(agentId, accessToken, dingProcessInstanceId, status, result);
        logger.debug("更新钉钉实例信息返回信息" + processInstanceResult.toString());
        if (processInstanceResult.getInteger("errcode") != 0) {
            return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新实例状态失败，原因：%s。", "DingdingHandler_5", "bos-mservice-message"), processInstanceResult.getString("errmsg")));
        }
        return MessageUtils.wrapResult("success");
    }

    /**
     * 发送消息
     *
     * @param messageInfo
     * @return
     */
    public static Map<String, Object> sendMessage(DingdingMessageInfo messageInfo) {
        logger.info("DingdingHandler--sendMessage--推送企业通知" + messageInfo);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        // Only link messages have their URL turned into a DingTalk client link; other message
        // kinds are sent as given.
        if (messageInfo.isLinkMsg()) {
            wrapDingMsgUrl(messageInfo, dingCacheInfo);
        }

        Map<String, Object> rs = new HashMap<>();
        // Failures from the token lookup, the agent id parse or the send call are turned into a
        // result map carrying the exception message instead of being thrown.
        try {
            String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult(TOKENISNULL);
            }
            Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
            JSONObject result = DingdingMessageUtils.sendMessage(agentId, accessToken, messageInfo);

            if (result.getInteger(ERRORCODE) != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("发送企业通知失败，原因：%s。", "DingdingHandler_6", "bos-mservice-message"), result.getString("errmsg")));
            }
            logger.info("DingdingHandler--sendMessage--推送企业通知success");

            rs = MessageUtils.wrapResult("success");

            // The DingTalk task_id of the asynchronous send is returned under msgid.
            rs.put("msgid", result.getString("task_id"));
        } catch (Exception e) {
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * 查询钉钉待办列表
     *
     * @return
     */
    public static Map<String, Object> queryDDTask(String openId, long offSet, long count, long status) {
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(getNotConfiguredMessage());
        }
        String accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        return queryDDTask(openId, offSet, count, status, accessToken);
    }

    private static Map<String, Object> queryDDTask(String openId, long offSet, long count, long status, String accessToken) {
        Map<String, Object> retMap = new HashMap<>();
        // A token is looked up again only when none was given.
        if (accessToken == null) {
            MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
            if (dingCacheInfo == null) {
                return MessageUtils.wrapResult(getNotConfiguredMessage());
            }
            accessToken = AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult(TOKENISNULL);
            }
        }
        OapiProcessWorkrecordTaskQueryRequest req = new OapiProcessWorkrecordTaskQueryRequest();
        req.setUserid(openId);
        req.setOffset(offSet);
        req.setCount(count);
        req.setStatus(status);
        List<Map<String, ?>> resultData = new ArrayList<>();
        try {
            //url: /topapi/process/workrecord/task/query
            String ddDomain = MessageServiceProperties.getDdDomain();
            // Builds the endpoint from the configured DingTalk domain, with addSlash placing a
            // slash between domain and path.
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/query";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));

            OapiProcessWorkrecordTaskQueryResponse rsp = client.execute(req, accessToken);
            // The reply's errcode and errmsg are passed through as they are, so a DingTalk error
            // still returns a map rather than a wrapped message.
            retMap.put("errcode", rsp.getErrcode());
            retMap.put("errmsg", rsp.getErrmsg());
            OapiProcessWorkrecordTaskQueryResponse.PageResult result = rsp.getResult();
            if (null != result) {
                retMap.put("has_more", result.getHasMore());
                List<OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo> formList = result.getList();
                // Each work record becomes a map with taskId, instanceId, title and url; an empty
                // or missing list leaves result as an empty list.
                if (null != formList && formList.size() > 0) {
                    for (OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo f : formList) {
                        Map<String, Object> m = new HashMap<>();
                        m.put("taskId", f.getTaskId());
                        m.put("instanceId", f.getInstanceId());
                        m.put("title", f.getTitle());
                        m.put("url", f.getUrl());
                        resultData.add(m);
                    }
                }
            }
            retMap.put("result", resultData);
        } catch (Exception e) {
            return MessageUtils.wrapResult(e.getMessage());
        }

        // 首页查询未处理待办时，合并待办任务数据
        try {
            if (status == 0L && offSet == 0L) {
                List<Map<String, String>> taskDatas = DingdingTodoUtils.queryDDTask(accessToken, openId);
                if (null != taskDatas && taskDatas.size() > 0) {
                    resultData.addAll(taskDatas);
                    retMap.put("result", resultData);
                }
            }
        } catch (Exception e) {
            return MessageUtils.wrapResult(e.getMessage());
        }

        return retMap;
    }

    /**
     * 获取钉钉异步任务发送结果
     *
     * @return
     */
    public static Map<String, Object> checkMessageResult() {
        // Returns null.
        return null;
    }

    /**
     * 撤回消息
     *
     * @return
     */
    public static Map<String, Object> recallMessage() {
        // Returns null.
        return null;
    }


    private static void wrapTemplate(String processCode, MsgChannelInfo dingCacheInfo, DingdingTodoInfo todoInfo) {
        todoInfo.setTplProcessCode(processCode);
        todoInfo.setHasDingTpl(true);
    }

    private static void wrapDingMsgUrl(DingdingMessageInfo messageInfo, MsgChannelInfo dingCacheInfo) {
        String messageUrl = messageInfo.getMsgUrl();
        String urlParams = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey() + "&agentid=" + dingCacheInfo.getAgentid();
        String urlPart = "?" + urlParams + "&";
        // String.replace swaps every "?" in the URL, so a URL with several question marks gets the
        // parameter block inserted at each one.
        messageUrl = (messageUrl.contains("?") ? messageUrl : messageUrl + "?").replace("?", urlPart) + "&device=mob";
        String urlEncodeKey = "";
        try {
            urlEncodeKey = URLEncoder.encode(messageUrl, StandardCharsets.UTF_8.name());
            StringBuffer sb = new StringBuffer();
            sb.append("dingtalk://dingtalkclient/page/link?url=");
            sb.append(urlEncodeKey);
            sb.append("&pc_slide=");
            sb.append(messageInfo.isOpenInDing() ? "true" : "false");
            messageInfo.setMsgUrl(sb.toString());
        } catch (UnsupportedEncodingException e) {
            logger.info("wrapDingMsgUrl--企业通知链接encode异常，msg:" + e.getMessage());
        }
    }

    private static void wrapDingdingTaskUrl(DingdingTodoInfo todoInfo, MsgChannelInfo dingCacheInfo) {
        String todoUrl = todoInfo.getTodoUrl();
        todoInfo.setTodoUrl(handleUrl(todoUrl, dingCacheInfo));
        String processInstUrl = todoInfo.getInstanceUrl();
        if (processInstUrl != null && StringUtils.isNotBlank(processInstUrl)) {
            todoInfo.setInstanceUrl(handleUrl(processInstUrl, dingCacheInfo));
        }
    }

    /**
     * 为url追加钉钉应用参数
     *
     * @param url
     * @return
     */
    public static String wrapDingdingUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return url;
        }
        return handleUrl(url, dingCacheInfo);
    }


    private static String handleUrl(String originalUrl, MsgChannelInfo dingCacheInfo) {
        String urlParams = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey() + "&agentid=" + dingCacheInfo.getAgentid();
        String urlPart = "?" + urlParams + "&";

        // String.replace inserts the parameter block at every "?" present, not only the first one.
        String url = (originalUrl.contains("?") ? originalUrl : originalUrl + "?").replace("?", urlPart);
        // String.split drops trailing empty pieces, so the "&" that ends the inserted block adds
        // nothing when the URL had no query. An empty piece in the middle is kept and adds an
        // extra "&".
        String[] todoUrlParam = url.split("&");

        StringBuilder sb = new StringBuilder();
        for (String up : todoUrlParam) {
            if (up.contains("appId=") || up.contains("formId=") || up.contains("pCaption=") || up.contains("fromyzj=")) {
                // Pieces such as "mb_formId=x" also contain "formId=" and are kept by this inner
                // check.
                if (up.contains("mb_formId")) {
                    sb.append(up).append("&");
                }
            } else {
                sb.append(up).append("&");
            }
        }
        sb.append("device=mob");
        String urlNew = sb.toString();
        return urlNew;
    }

    /**
     * 用于自定义扩展脚本获取钉钉accessToken
     */
    public static String getCustomAccessToken() {
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return null;
        }
        return AccessTokenUtils.getDinddingAccessToken("dingding", dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
    }


    /**
     * 用于自定义扩展脚本获取钉钉agentId
     */
    public static String getCustomAgentId() {
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return null;
        }
        return dingCacheInfo.getAgentid();
    }



    // 自定义脚本


    /**
     * 钉钉创建待办自定义扩展
     *
     * @param params
     */
    public static Object invokeCustomCreateTodo(Map<String, Object> params) {
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2",
                CUSTOM_SCRIPT_CREATE_TODO, params, null);
        logger.info(String.format("DingdingHandler--invokeCustomCreateTodo--script[%s], params:%s, result:%s",
                CUSTOM_SCRIPT_CREATE_TODO, params, result));
        return result;
    }

    /**
     * 钉钉处理待办自定义扩展
     *
     * @param params
     */
    public static Object invokeCustomDealTodo(Map<String, Object> params) {
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2",
                CUSTOM_SCRIPT_DEAL_TODO, params, null);
        logger.info(String.format("DingdingHandler--invokeCustomDealTodo--script[%s], params:%s, result:%s",
                CUSTOM_SCRIPT_DEAL_TODO, params, result));
        return result;
    }

    /**
     * 钉钉删除待办自定义扩展
     *
     * @param params
     */
    public static Object invokeCustomDeleteTodo(Map<String, Object> params) {
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2",
                CUSTOM_SCRIPT_DELETE_TODO, params, null);
        logger.info(String.format("DingdingHandler--invokeCustomDeleteTodo--script[%s], params:%s, result:%s",
                CUSTOM_SCRIPT_DELETE_TODO, params, result));
        return result;
    }

    /**
     * 钉钉发送消息自定义扩展
     *
     * @param params
     */
    public static Object invokeCustomSendMessage(Map<String, Object> params) {
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2",
                CUSTOM_SCRIPT_SEND_MESSAGE, params, null);
        logger.info(String.format("DingdingHandler--invokeCustomSendMessage--script[%s], params:%s, result:%s",
                CUSTOM_SCRIPT_SEND_MESSAGE, params, result));
        return result;
    }
}
