/*
 * Wraps the DingTalk SDK calls for corporate conversation messages: sending a text or link notice
 * to listed users, recalling a sent task, and querying a task's send result. Each call builds its
 * endpoint from the configured DingTalk domain and passes it through wrapDingdingUrl, so a
 * per-tenant host set as a system property can replace that domain. Each request runs with a
 * caller-supplied access token, such as one from AccessTokenUtils. Results are the parsed JSON
 * body; an ApiException becomes a JSON object with errcode "101" and the exception message, so
 * callers check errcode in both cases.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.request.OapiMessageCorpconversationGetsendresultRequest;
import com.dingtalk.api.request.OapiMessageCorpconversationRecallRequest;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;
import com.dingtalk.api.response.OapiMessageCorpconversationGetsendresultResponse;
import com.dingtalk.api.response.OapiMessageCorpconversationRecallResponse;
import com.taobao.api.ApiException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

public class DingdingMessageUtils {
    private static Log logger = LogFactory.getLog(DingdingMessageUtils.class);
    private static final String LINK = "link";
    private static final String TEXT = "text";
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";

    public static JSONObject sendMessage(Long agentId, String accessToken, DingdingMessageInfo messageInfo) {
        logger.debug("DingdingMessageUtils--sendMessage--开始调用api推送企业通知");
        OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
        // Link messages carry the title, content, URL and a fixed picUrl value. Otherwise only the
        // content is sent as plain text, and the title and URL are dropped.
        boolean isLinkMsg = messageInfo.isLinkMsg();
        if (isLinkMsg) {
            msg.setMsgtype("link");
            msg.setLink(new OapiMessageCorpconversationAsyncsendV2Request.Link());
            msg.getLink().setTitle(messageInfo.getTitle());
            msg.getLink().setText(messageInfo.getContent());
            msg.getLink().setMessageUrl(messageInfo.getMsgUrl());
            msg.getLink().setPicUrl("@lALOACZwe2Rk");
        } else {
            msg.setMsgtype("text");
            msg.setText(new OapiMessageCorpconversationAsyncsendV2Request.Text());
            msg.getText().setContent(messageInfo.getContent());
        }

        OapiMessageCorpconversationAsyncsendV2Request request = new OapiMessageCorpconversationAsyncsendV2Request();
        request.setUseridList(messageInfo.getUserIds());
        request.setAgentId(agentId);
        // Disabling send-to-all limits delivery to the user id list set above.
        request.setToAllUser(false);
        request.setMsg(msg);

        JSONObject resultJson = new JSONObject();
        OapiMessageCorpconversationAsyncsendV2Response response = null;
        try {
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/message/corpconversation/asyncsend_v2";
            DingTalkClient client = new DefaultDingTalkClient(wrapDingdingUrl(url));
            // The response body is parsed as-is, so an error reported by DingTalk arrives as its
            // own errcode and errmsg rather than through the exception path.
            response = client.execute(request, accessToken);
            logger.debug("DingdingMessageUtils--sendMessage--调用api推送企业通知成功");
            resultJson = JSONObject.parseObject(response.getBody());
        } catch (ApiException e) {
            logger.warn("DingdingMessageUtils--sendMessage--调用api推送企业通知抛出异常，msg:" + e.getMessage());
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    public static JSONObject recallMessage(Long agentId, String accessToken, Long msgId) {
        logger.debug("DingdingMessageUtils--recallMessage--开始调用api撤回消息");
        OapiMessageCorpconversationRecallRequest request = new OapiMessageCorpconversationRecallRequest();
        request.setAgentId(agentId);
        // msgId is passed as the message task id; checkMessageResult passes the same kind of value
        // as taskId.
        request.setMsgTaskId(msgId);

        OapiMessageCorpconversationRecallResponse response = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/message/corpconversation/recall";
            DingTalkClient client = new DefaultDingTalkClient(wrapDingdingUrl(url));
            response = client.execute(request, accessToken);
            resultJson = JSONObject.parseObject(response.getBody());
            logger.debug("DingdingMessageUtils--recallMessage--调用api撤回消息成功");
        } catch (ApiException e) {
            logger.warn("DingdingMessageUtils--recallMessage--调用api撤回消息抛出异常，msg:" + e.getMessage());
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    public static JSONObject checkMessageResult(Long agentId, String accessToken, Long msgId) {
        logger.debug("DingdingMessageUtils--checkMessageResult--开始调用api查看发送消息结果");
        OapiMessageCorpconversationGetsendresultRequest request = new OapiMessageCorpconversationGetsendresultRequest();
        request.setAgentId(agentId);
        request.setTaskId(msgId);

        OapiMessageCorpconversationGetsendresultResponse response = null;
        JSONObject resultJson = new JSONObject();
        try {
            String ddDomain = MessageServiceProperties.getDdDomain();
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/message/corpconversation/getsendresult";
            DingTalkClient client = new DefaultDingTalkClient(wrapDingdingUrl(url));
            response = client.execute(request, accessToken);
            resultJson = JSONObject.parseObject(response.getBody());
            logger.debug("DingdingMessageUtils--checkMessageResult--查看发送消息结果成功");
        } catch (ApiException e) {
            logger.warn("DingdingMessageUtils--checkMessageResult--查看发送消息结果抛出异常，msg:" + e.getMessage());
            resultJson.put("errcode", "101");
            resultJson.put("errmsg", e.getMessage());
        }
        return resultJson;
    }

    /**
     * When the system property "<tenant>_dingding_host" is set, the configured DingTalk domain
     * prefix is replaced by that host. url must be RevProxyUtil.addSlash(domain) plus a path, so a
     * domain may end in "/" or not.
     * Example: domain "dd" and url "dd/gettoken" with host "proxy" give "proxy/gettoken".
     */
    public static String wrapDingdingUrl(String url) {
        // The tenant code from the current RequestContext selects the system property, so each
        // tenant can route to its own host.
        String tenant = RequestContext.get().getTenantCode();
        logger.debug("DingdingMessageUtils--wrapDingdingUrl:" + tenant);
        String host = System.getProperty(tenant + "_dingding_host");
        if (StringUtils.isNotEmpty(host)) {
            String apiHost = MessageServiceProperties.getDdDomain();
            // Only the length of the slash-terminated configured domain is used to cut url. A url
            // built from a different domain therefore loses the wrong prefix, and one shorter than
            // that prefix throws StringIndexOutOfBoundsException.
            String domainSuffix = url.substring(RevProxyUtil.addSlash(apiHost).length());
            // The override host gets a trailing slash if it is missing, so the remaining path
            // joins exactly as it would under the default domain.
            url = RevProxyUtil.addSlash(host) + domainSuffix;
        }
        return url;
    }
}
