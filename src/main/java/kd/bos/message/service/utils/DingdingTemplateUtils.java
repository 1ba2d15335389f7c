/*
 * Registers a DingTalk approval template for an app, so that instances of it can be created
 * afterwards. It builds a save-process request with one text field and the to-do's title as name
 * and description, posts it with the SDK client to topapi/process/save under the configured
 * domain, and returns the parsed reply, whose result.process_code names the new template. An
 * ApiException comes back as errcode 101 with the exception message instead of being thrown.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessSaveRequest;
import com.dingtalk.api.response.OapiProcessSaveResponse;
import com.taobao.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉审批模板处理工具
 */
public class DingdingTemplateUtils {

    /**
     * Logs at debug on entry and success, at warn when the SDK call throws.
     */
    private static Log logger = LogFactory.getLog(DingdingTemplateUtils.class);

    /**
     * 0 means success, 101 marks an exception caught in this class, and any other code is passed
     * on as DingTalk returned it.
     */
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";

    /**
     * 创建审批模板（外部审批，只展示）
     *
     * @param agentId     应用微应用ID
     * @param accessToken accessToken
     * @param todoInfo    待办信息，标题作为模板名称
     * @return result.process_code 为模板编码
     */
    public static JSONObject createTemplate(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        logger.debug("DingdingTemplateUtils--createTemplate--创建审批模板begin" + todoInfo);
        // One TextField labelled content; DingdingProcessInstanceUtils.createProcessInstance fills
        // a form value named content, so the instance text lands in this field.
        OapiProcessSaveRequest.FormComponentPropVo props = new OapiProcessSaveRequest.FormComponentPropVo();
        props.setId("TextField-content");
        props.setLabel("content");
        OapiProcessSaveRequest.FormComponentVo component = new OapiProcessSaveRequest.FormComponentVo();
        component.setComponentName("TextField");
        component.setProps(props);
        List<OapiProcessSaveRequest.FormComponentVo> components = new ArrayList<>();
        components.add(component);

        OapiProcessSaveRequest.SaveProcessRequest saveRequest = new OapiProcessSaveRequest.SaveProcessRequest();
        saveRequest.setAgentid(agentId);
        // The title serves as both name and description, so two to-dos with the same title ask for
        // templates under the same name.
        saveRequest.setName(todoInfo.getTitle());
        saveRequest.setDescription(todoInfo.getTitle());
        // Fake mode: the template only shows instances created through the work record API.
        saveRequest.setFakeMode(true);
        saveRequest.setFormComponentList(components);

        OapiProcessSaveRequest req = new OapiProcessSaveRequest();
        req.setSaveProcessRequest(saveRequest);
        OapiProcessSaveResponse rsp = null;
        JSONObject resultJson = new JSONObject();
        try {
            // The domain is read on each call; the URL then goes through
            // DingdingMessageUtils.wrapDingdingUrl like the other DingTalk calls.
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/save";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            rsp = client.execute(req, accessToken);
            logger.debug("DingdingTemplateUtils--createTemplate--创建审批模板成功");
            // A DingTalk error code in the reply is passed back as parsed; only an SDK exception
            // is mapped to 101.
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingTemplateUtils--createTemplate--创建审批模板api抛出异常，msg:" + e.getMessage());
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }
}
