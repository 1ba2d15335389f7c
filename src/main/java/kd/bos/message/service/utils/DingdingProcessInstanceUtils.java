/*
 * Creates and updates DingTalk process instances (work records) through the DingTalk SDK client,
 * given an app agent id and an access token. Both methods build an SDK request object, post it to
 * a topapi path under the domain MessageServiceProperties.getDdDomain gives, with the URL passed
 * through DingdingMessageUtils.wrapDingdingUrl, and parse the reply body into a JSONObject. An
 * ApiException is not thrown on: it becomes a JSON object with errcode 101 and the exception's
 * message, so callers check errcode in every case. The instance id that creation returns is the
 * one the update takes.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordCreateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordUpdateRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordCreateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordUpdateResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉审批实例处理工具
 */
public class DingdingProcessInstanceUtils {

    /**
     * Shared by both methods: debug on entry and on success, warn when the SDK call throws.
     */
    private static Log logger = LogFactory.getLog(DingdingProcessInstanceUtils.class);

    /**
     * 0 means success, 101 marks an exception caught in this class, and any other code is passed
     * on as DingTalk returned it.
     */
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";

    /**
     * 创建审批实例
     *
     * @param agentId     应用微应用ID
     * @param accessToken accessToken
     * @param todoInfo    待办信息，模板编码取 tplProcessCode
     * @return result.process_instance_id 为实例ID
     */
    public static JSONObject createProcessInstance(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        logger.debug("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例begin" + todoInfo);
        // The instance form has a single value named content holding the to-do's text, matching
        // the content label of the field in the template DingdingTemplateUtils.createTemplate
        // registers.
        OapiProcessWorkrecordCreateRequest.FormComponentValueVo content = new OapiProcessWorkrecordCreateRequest.FormComponentValueVo();
        content.setName("content");
        content.setValue(todoInfo.getContent());
        List<OapiProcessWorkrecordCreateRequest.FormComponentValueVo> values = new ArrayList<>();
        values.add(content);

        OapiProcessWorkrecordCreateRequest.SaveFakeProcessInstanceRequest saveRequest = new OapiProcessWorkrecordCreateRequest.SaveFakeProcessInstanceRequest();
        saveRequest.setAgentid(agentId);
        // The template code must already exist, for instance the process_code that
        // DingdingTemplateUtils.createTemplate returns.
        saveRequest.setProcessCode(todoInfo.getTplProcessCode());
        // The to-do's user is recorded as the instance's originator.
        saveRequest.setOriginatorUserId(todoInfo.getUserId());
        saveRequest.setTitle(todoInfo.getTitle());
        // The instance opens the process page when there is one, else the to-do's own page.
        saveRequest.setUrl(StringUtils.isNotBlank(todoInfo.getInstanceUrl()) ? todoInfo.getInstanceUrl() : todoInfo.getTodoUrl());
        saveRequest.setFormComponentValues(values);

        OapiProcessWorkrecordCreateRequest req = new OapiProcessWorkrecordCreateRequest();
        req.setRequest(saveRequest);
        OapiProcessWorkrecordCreateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            // The domain is read on every call, so a changed dd.domain setting applies to the next
            // request.
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/create";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例成功");
            // A reply DingTalk did send with a non-zero errcode is not turned into an exception;
            // it is returned as parsed, for the caller to check.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingProcessInstanceUtils--createProcessInstance--创建审批实例api抛出异常，msg:" + e.getMessage());
            // 101 is stored as a string, whereas a parsed DingTalk reply holds errcode as a
            // number, so the two paths give errcode different JSON types.
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }

    /**
     * 更新审批实例状态
     *
     * @param agentId           应用id
     * @param accessToken       accessToken
     * @param processInstanceId 实例ID
     * @param status            状态
     * @param result            结果
     */
    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken, String processInstanceId,
                                                         String status, String result) {
        logger.debug("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态begin" + processInstanceId);
        OapiProcessWorkrecordUpdateRequest.UpdateProcessInstanceRequest updateRequest = new OapiProcessWorkrecordUpdateRequest.UpdateProcessInstanceRequest();
        updateRequest.setAgentid(agentId);
        updateRequest.setProcessInstanceId(processInstanceId);
        updateRequest.setStatus(status);
        updateRequest.setResult(result);

        OapiProcessWorkrecordUpdateRequest req = new OapiProcessWorkrecordUpdateRequest();
        req.setRequest(updateRequest);
        OapiProcessWorkrecordUpdateResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            // Same URL building as in creation, with the update path appended.
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/update";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态成功");
            // As in creation, a reply with a DingTalk error code is returned as parsed rather than
            // thrown.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingProcessInstanceUtils--updateProcessInstanceStatus--更新实例状态抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }
}
