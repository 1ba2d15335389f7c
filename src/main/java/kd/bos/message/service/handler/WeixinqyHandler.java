/*
 * Sends Enterprise WeChat (WeCom) messages to the recipients in a WeixinqyMessageInfo and later
 * switches the buttons on task cards it has sent. sendMessage reads the "weixinqy" channel from
 * MsgServiceCache and, for link messages, rewrites the URL into an OAuth redirect. It then gets an
 * access token and takes one of two routes: news messages go through an isc script service, and
 * everything else is posted as a taskcard, textcard or text body to cgi-bin/message/send. For task
 * cards it then calls update_taskcard. dealTodo later marks the card as handled or read, and it
 * relies on the task_id being built from msgId and uid (or user ids) exactly as
 * wrapMessageBodyJson built it. HTTP failures become errcode 101, and every outcome is returned as
 * a MessageUtils.wrapResult map.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 微信对接 消息处理.
 */
public class WeixinqyHandler {
    private static Log logger = LogFactory.getLog(WeixinqyHandler.class);

    /**
     * 微信消息类型.
     */
    private static final String WEIXINQY = "weixinqy";

    private static final String TODO = "todo";

    private static final String COMMON = "common";

    /**
     * JSON field names of a task card button; buildTaskCardBody gives name and replace_name the
     * same localized text.
     */
    private static final String BTN_KEY = "key";
    private static final String BTN_NAME = "name";
    private static final String BTN_REPLACENAME = "replace_name";

    /**
     * Response field read by sendMessage, dealTodo and sendNewsMessage; 0 means accepted, and the
     * two HTTP helpers store "101" here when the call throws.
     */
    private static final String ERRORCODE = "errcode";

    private static final String TASK_ID = "task_id";
    /**
     * 企业微信任务卡片消息.
     */
    private static final String WXQY_MSGTYPE_TASKCARD = "taskcard";
    /**
     * Returned by getMsgType only when the channel config's msgType equals this ignoring case;
     * every other case falls back to taskcard.
     */
    private static final String WXQY_MSGTYPE_TEXTCARD = "textcard";

    /**
     * 图文消息类型.
     */
    private static final String WXQY_MSGTYPE_NEWS = "news";
    /** news 消息 title 上限（字节）。 */
    private static final int NEWS_TITLE_MAX_BYTES = 128;
    /** news 消息 description 上限（字节）。 */
    private static final int NEWS_DESC_MAX_BYTES = 512;

    /**
     * 单个userId时，发送企业微信消息
     *
     * @param messageInfo 消息体
     * @return message body Map
     */
    public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyHandler--sendMessage--推送微信消息" + messageInfo);
        // A missing channel returns a localized configuration error before any URL rewriting or
        // token request.
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
        if (weixinCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager
                    .loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。", "WeixinqyHandler_0", "bos-mservice-message"));
        }
        // Runs before the token fetch and outside the try block. It replaces messageInfo's msgUrl
        // with the OAuth redirect URL, so both the news branch and the card branch send the
        // rewritten link, and link messages need a non-null msgUrl here.
        if (messageInfo.isLinkMsg()) {
            wrapWeixinqyMessageUrl(messageInfo, weixinCacheInfo);
            logger.debug("WeixinqyHandler--sendMessage--微信消息链接：" + messageInfo.getMsgUrl());
        }

        String corpId = weixinCacheInfo.getCorpid();
        // The agentid is what gets passed as the app id to the token utility, together with the
        // secret and corp id.
        String appId = weixinCacheInfo.getAgentid();
        String appSecret = weixinCacheInfo.getAppsecret();
        Map<String, Object> rs = new HashMap<>();
        try {
            String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }
            // 开启 news 类型时链接消息走独立分支；其余情况按渠道配置发送卡片或文本消息
            boolean isNewsTypeEnabled = MessageConfigurationUtil.isEnableQywxNewsType();
            // The news route returns straight away, so news links never get a task card button
            // update; non-link messages still take the pushMessage path even when news type is
            // enabled.
            if (isNewsTypeEnabled && messageInfo.isLinkMsg()) {
                return sendNewsMessage(messageInfo, accessToken, weixinCacheInfo);
            }
            JSONObject msgResult = pushMessage(messageInfo, accessToken, weixinCacheInfo);
            // Both 0 and 42014 count as delivered. The "101" string that pushMessage stores on
            // exceptions is read back by getInteger as 101 and lands in the failure branch. A
            // response without errcode yields null, the comparison then throws, and the catch
            // below returns that exception's message.
            if (msgResult.getInteger(ERRORCODE) == 0 || msgResult.getInteger(ERRORCODE) == 42014) {
                String weixinqyMsgType = getMsgType(weixinCacheInfo);
                // Only link messages on a taskcard channel update buttons; textcard and plain text
                // messages go straight to the success result.
                if (messageInfo.isLinkMsg() && WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(weixinqyMsgType)) {
                    // 消息已推送成功，再更新任务卡片按钮状态
                    String taskCardType;
                    if (TODO.equals(messageInfo.getMsgType())) {
                        taskCardType = "todoBtn";
                    } else {
                        taskCardType = "unreadBtn";
                    }
                    JSONObject updateBtnResult =
                        updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);
                    if (updateBtnResult.getInteger(ERRORCODE) == 0 || updateBtnResult.getInteger(ERRORCODE) == 42014) {
                        logger.debug("sendMessage--推送企业微信消息success");
                        updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);
                    } else {
                        return MessageUtils.wrapResult(
                            String.format(ResManager.loadKDString("推送企业微信消息-更新状态失败，原因：%s。",
                                "WeixinqyHandler_6", "bos-mservice-message"), updateBtnResult.getString("errmsg")));
                    }
                }
                // The msgid returned is the caller's own msgId, not an id from the WeCom response
                // (unlike sendNewsMessage).
                rs = MessageUtils.wrapResult("success");
                rs.put("msgid", messageInfo.getMsgId());
            } else {
                return MessageUtils.wrapResult(String.format(
                    ResManager.loadKDString("推送企业微信消息失败，原因：%s。", "WeixinqyHandler_1", "bos-mservice-message"),
                    msgResult.getString("errmsg")));
            }
        } catch (Exception e) {
            // Any exception, including those from parsing or from wrapMessageBodyJson, is reduced
            // to its message text.
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * Resolves to only two values. For example {"msgType":"TextCard"} gives textcard, while
     * {"msgType":"news"}, a missing key, a null channel, empty config or unparsable JSON all give
     * taskcard.
     */
    private static String getMsgType(MsgChannelInfo weixinCacheInfo) {
        if (weixinCacheInfo == null) {
            // 默认返回卡片消息
            return WXQY_MSGTYPE_TASKCARD;
        }
        String config = weixinCacheInfo.getConfig();
        if (kd.bos.message.utils.MessageUtils.isEmpty(config)) {
            // 默认返回卡片消息
            return WXQY_MSGTYPE_TASKCARD;
        }
        try {
            JSONObject jsonConfig = JSONObject.parseObject(weixinCacheInfo.getConfig());
            String msgType = jsonConfig.getString("msgType");
            if (msgType == null) {
                return WXQY_MSGTYPE_TASKCARD;
            }
            if (WXQY_MSGTYPE_TEXTCARD.equalsIgnoreCase(msgType)) {
                return WXQY_MSGTYPE_TEXTCARD;
            }
            return WXQY_MSGTYPE_TASKCARD;
        } catch (Exception e) {
            logger.warn(String.format("getMsgType is error:[%s]", e.getMessage()));
            return WXQY_MSGTYPE_TASKCARD;
        }
    }

    /**
     * 推送企业微信消息.
     *
     * @param messageInfo 消息体
     * @param accessToken 令牌
     * @return 返回结果
     */
    private static JSONObject pushMessage(WeixinqyMessageInfo messageInfo, String accessToken,
        MsgChannelInfo weixinCacheInfo) {
        StringBuilder url = new StringBuilder();
        // The API path is appended directly to whatever domain AccessTokenUtils returns for this
        // channel.
        String domain = AccessTokenUtils.getWeiXinQyDomain(weixinCacheInfo);
        logger.info("pushMessage domain:" + domain);
        url.append(domain).append("cgi-bin/message/send?access_token=");
        url.append(accessToken);

        // 接受和发送消息类型都是json的两种
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");

        // Built outside the try below, so an exception in building the body (such as a non-numeric
        // agentid) propagates to sendMessage's catch instead of becoming errcode 101.
        JSONObject messageBody = wrapMessageBodyJson(messageInfo, weixinCacheInfo);

        String result = "";
        JSONObject msgResult = new JSONObject();

        try {
            result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            // The parsed response replaces the empty object, so callers read errcode and errmsg
            // exactly as WeCom returned them.
            msgResult = JSONObject.parseObject(result);
        } catch (Exception e) {
            logger.warn("pushMessage--take exception by user weixin sendMessage api, msg:" + e.getMessage());
            // 如果失败了就设置个101，供主业务调用者判断
            msgResult.put(ERRORCODE, "101");
            msgResult.put("errmsg", e.getMessage());
        }

        return msgResult;
    }

    /**
     * 企业微信图文消息（news type 开启时生效），通过 isc 脚本同步发送.
     *
     * @param messageInfo 消息体
     * @param accessToken 令牌
     * @param weixinCacheInfo 企业微信渠道配置
     * @return 返回结果
     */
    private static Map<String, Object> sendNewsMessage(WeixinqyMessageInfo messageInfo, String accessToken,
        MsgChannelInfo weixinCacheInfo) {
        Map<String, Object> rs = new HashMap<>();
        try {
            // Titles are cut to 128 UTF-8 bytes and descriptions to 512, so longer Chinese text is
            // shortened without leaving a broken trailing character.
            String title = truncateByBytes(messageInfo.getTitle(), NEWS_TITLE_MAX_BYTES);
            String description = truncateByBytes(messageInfo.getContent(), NEWS_DESC_MAX_BYTES);
            // A null link becomes an empty string, so the script always receives a url key.
            String url = messageInfo.getMsgUrl() != null ? messageInfo.getMsgUrl() : "";

            Map<String, Object> data = new HashMap<>();
            // The token and agentid travel inside the data map; the isc script
            // kd_workflow_wechat_send_message makes the actual WeCom call with them.
            data.put("accessToken", accessToken);
            data.put("touser", messageInfo.getUserIds());
            data.put("agentid", weixinCacheInfo.getAgentid());
            data.put("msgtype", WXQY_MSGTYPE_NEWS);
            data.put("title", title);
            data.put("description", description);
            data.put("url", url);
            Map<String, Object> params = new HashMap<>();
            params.put("data", data);
            Object invokeResult = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService",
                    "invokeScriptApi2",
                    "kd_workflow_wechat_send_message", params, null);
            logger.info("sendNewsMessage--result:" + invokeResult);
            // The expected reply is a Map whose "result" entry is another Map holding errcode,
            // msgid and errmsg; any other shape becomes an explanatory failure message.
            if (invokeResult instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) invokeResult;
                Map<String, Object> bizResult = (Map<String, Object>) result.get("result");
                if (bizResult != null) {
                    // Parsing through toString accepts either a number or a numeric string; a
                    // missing errcode throws and is caught below as a failure.
                    int errcode = Integer.parseInt(bizResult.get(ERRORCODE).toString());
                    if (errcode == 0) {
                        rs = MessageUtils.wrapResult("success");
                        // Unlike the card route, msgid here is the id returned by the script's
                        // response.
                        rs.put("msgid", bizResult.get("msgid"));
                    } else {
                        rs = MessageUtils.wrapResult(String.valueOf(bizResult.get("errmsg")));
                    }
                } else {
                    rs = MessageUtils.wrapResult("sendNewsMessage--result is null");
                }
            } else {
                rs = MessageUtils.wrapResult("sendNewsMessage--unexpected result type");
            }
        } catch (Exception e) {
            logger.error(e);
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * 按字节数（UTF-8）截断字符串，并去掉末尾被截断的不完整字符。
     *
     * @param str 原始字符串
     * @param maxBytes 最大字节数
     * @return 截断后的字符串
     */
    private static String truncateByBytes(String str, int maxBytes) {
        // Null input yields an empty string, so the news payload never carries a null title or
        // description.
        if (str == null) {
            return "";
        }
        byte[] bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Byte length, not character count, decides: 40 Chinese characters are 120 bytes and pass
        // the 128-byte title limit unchanged.
        if (bytes.length <= maxBytes) {
            return str;
        }
        // 回退到完整字符边界
        String candidate = new String(bytes, 0, maxBytes, java.nio.charset.StandardCharsets.UTF_8)
            .replaceAll("\ufffd$", ""); // 去掉被截断的不完整字符占位符
        return candidate;
    }

    /**
     * 技术对接消息体包装.
     *
     * @param messageInfo 消息体
     * @return 消息结果
     */
    private static JSONObject wrapMessageBodyJson(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
        JSONObject body = new JSONObject();
        body.put("touser", messageInfo.getUserIds());
        logger.info(String.format("wxqy-u-%s", messageInfo.getUserIds()));
        // The agentid must parse as a long here, whereas updateMessage sends it as a string.
        body.put("agentid", Long.valueOf(weixinCacheInfo.getAgentid()));
        // 指定企业微信消息包含id转译字段，0-不转译，1-转译，默认0，即不转译
        body.put("enable_id_trans", "0");
        // Link messages become cards; every other message is sent as plain text.
        if (messageInfo.isLinkMsg()) {
            JSONObject textBody = new JSONObject();
            textBody.put("title", messageInfo.getTitle());
            textBody.put("description", messageInfo.getContent());
            textBody.put("url", messageInfo.getMsgUrl());
            // 消息消息类型
            String weixinqyMsgType = getMsgType(weixinCacheInfo);
            // The task_id joins msgId with the uid parameter when one is present, otherwise with
            // the user id string; msgId "1001" and uid "u7" give "1001u7". updateMessage repeats
            // this rule, and the update finds the card only when both give the same value.
            if (WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(weixinqyMsgType)) {
                if (messageInfo.getParams() != null
                    && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {
                    textBody.put(TASK_ID, messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
                } else {
                    textBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
                }
                JSONArray btnBody = buildTaskCardBody(messageInfo.getMsgType());
                textBody.put("btn", btnBody);
                body.put(WXQY_MSGTYPE_TASKCARD, textBody);
                body.put("msgtype", WXQY_MSGTYPE_TASKCARD);
            }else if (WXQY_MSGTYPE_TEXTCARD.equalsIgnoreCase(weixinqyMsgType)){
                textBody.put("btntxt", ResManager.loadKDString("详情","WeixinqyHandler_2", "bos-mservice-message"));
                body.put(WXQY_MSGTYPE_TEXTCARD, textBody);
                body.put("msgtype", WXQY_MSGTYPE_TEXTCARD);
            }
        } else {
            // Non-link messages carry only the content in a text body, with safe set to "0".
            JSONObject textBody = new JSONObject();
            textBody.put("content", messageInfo.getContent());
            body.put("msgtype", "text");
            body.put("safe", "0");
            body.put("text", textBody);
        }
        return body;
    }

    private static JSONArray buildTaskCardBody(String type) {
        JSONArray btns = new JSONArray();
        if (TODO.equals(type)) {
            JSONObject todo = new JSONObject();
            todo.put(BTN_KEY, "todoBtn");
            todo.put(BTN_NAME, ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));
            todo.put(BTN_REPLACENAME, ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));
            JSONObject handled = new JSONObject();
            handled.put(BTN_KEY, "handledBtn");
            handled.put(BTN_NAME, ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));
            handled.put(BTN_REPLACENAME, ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));
            btns.add(todo);
            btns.add(handled);
        } else {
            JSONObject unread = new JSONObject();
            unread.put(BTN_KEY, "unreadBtn");
            unread.put(BTN_NAME, ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));
            unread.put(BTN_REPLACENAME, ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));
            JSONObject read = new JSONObject();
            read.put(BTN_KEY, "readBtn");
            read.put(BTN_NAME, ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));
            read.put(BTN_REPLACENAME, ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));
            btns.add(unread);
            btns.add(read);
        }
        return btns;
    }

    /**
     * 组装链接.
     *
     * @param messageInfo 消息体
     */
    private static void wrapWeixinqyMessageUrl(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
        String msgUrl = messageInfo.getMsgUrl();
        // A URL with no '?' gets one, so the parameters, apptype, corpid and agentid included, are
        // added as its query.
        if (msgUrl.indexOf('?') < 0) {
            msgUrl += "?";
        }
        // After the step above there is always a '?', so the base keeps everything up to and
        // including the first one, and the remainder is treated as the query.
        int index = msgUrl.indexOf('?');
        String msgUrlBase = msgUrl.substring(0, index + 1);
        String msgUrlQuery = msgUrl.substring(index + 1, msgUrl.length());
        String[] msgUrlParts = msgUrlQuery.split("&");
        StringBuilder sb = new StringBuilder(msgUrlBase);
        for (String up : msgUrlParts) {
            // A query part is dropped when it contains appId= or pCaption= anywhere, so a part
            // such as "xappId=1" is dropped as well.
            if (up.contains("appId=") || up.contains("pCaption=")) {
                continue;
            }
            sb.append(up).append("&");
        }
        // 删除最后一个&
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
            sb.deleteCharAt(sb.length() - 1);
        }
        // 替换App模式下，单据链接需要加第三方模式参数
        if (isReplaceAppModel()) {
            sb.append("&wxqyhMode=thirdPartyMode");
        }
        msgUrl = sb.toString();
        String appParams = "apptype=wxqyh&corpid=" + weixinCacheInfo.getCorpid() + "&agentid=" + weixinCacheInfo
            .getAgentid();
        String urlPart = "?" + appParams + "&";
        String originalUrl = msgUrl.replace("?", urlPart);

        String urlEncodeKey = "";
        try {
            // The whole rebuilt link is URL-encoded so it can travel as the single redirect_uri
            // parameter of the authorization URL.
            urlEncodeKey = URLEncoder.encode(originalUrl, StandardCharsets.UTF_8.name());
            StringBuilder afterEncodeUrl = new StringBuilder();
            // The corp id is appended directly after the configured authorization prefix, followed
            // by the encoded redirect and snsapi_base scope.
            afterEncodeUrl.append(WorkflowNetworkConfigProperties.getWeixinqyAuthUrl());
            afterEncodeUrl.append(weixinCacheInfo.getCorpid());
            afterEncodeUrl.append("&redirect_uri=");
            afterEncodeUrl.append(urlEncodeKey);
            afterEncodeUrl.append("&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect");
            messageInfo.setMsgUrl(afterEncodeUrl.toString());
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure messageInfo keeps its original, unrewritten msgUrl.
            logger.warn("wrapWeixinqyMessageUrl--企业微信链接encode异常，msg:" + e.getMessage());
        }
    }

    /**
     * 企业微信App模式是否是替换App模式取决于渠道的手机端配置
     * 默认不是替换app模式
     */
    private static boolean isReplaceAppModel() {
        boolean isReplaceApp = false;
        try {
            // The channel is read from the cache again rather than passed in. If it is null, the
            // call below throws, the error is logged, and the method reports false.
            MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
            // 获取手机端配置的的json字符串
            String mobileappconfig = weixinCacheInfo.getMobileappconfig();
            if (kd.bos.message.utils.MessageUtils.isNotEmpty(mobileappconfig)) {
                JSONObject config = JSONObject.parseObject(mobileappconfig);
                // getBooleanValue yields false when isreplaceapp is absent, so only an explicit
                // true enables third-party mode.
                isReplaceApp = config.getBooleanValue("isreplaceapp");
            }
        } catch (Exception e) {
            logger.error(String
                .format("WeixinqyServiceHandler-error:%s", kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
        }
        return isReplaceApp;
    }

    /**
     * 单个userId时，更新企业微信任务卡片状态
     *
     * @param messageInfo 消息实体参数
     * @return message body Map
     */
    public static Map<String, Object> dealTodo(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyHandler--sendMessage--消息卡片状态更新" + messageInfo.toString());
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
        if (weixinCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager
                    .loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。", "WeixinqyHandler_0", "bos-mservice-message"));
        }
        Map<String, Object> rs = new HashMap<>();
        try {
            String msgType = getMsgType(weixinCacheInfo);
            // Only taskcard channels make an API call; a textcard channel returns success without
            // contacting WeCom.
            if (WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(msgType)) {
                String corpId = weixinCacheInfo.getCorpid();
                String appId = weixinCacheInfo.getAgentid();
                String appSecret = weixinCacheInfo.getAppsecret();
                String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
                if (StringUtils.isBlank(accessToken)) {
                    return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
                }
                String clickedKey = null;
                if (TODO.equals(messageInfo.getMsgType())) {
                    clickedKey = "handledBtn";
                } else {
                    clickedKey = "readBtn";
                }
                JSONObject msgResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);
                // Here only errcode 0 is success; 42014 is tolerated only while the news type is
                // enabled, whereas sendMessage always accepts it.
                if (msgResult.getInteger(ERRORCODE) == 0) {
                    logger.debug("dealtodo-- 企微任务卡片更新成功");
                    updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);
                } else {
                    // news 消息类型时，更新 taskcard 返回 42014 仅记录日志
                    if (MessageConfigurationUtil.isEnableQywxNewsType() && msgResult.getInteger(ERRORCODE) == 42014) {
                        logger.info("WeixinqyHandler--dealTodo--news type message, ignore update_taskcard error 42014");
                    } else {
                        return MessageUtils.wrapResult(
                            String.format(ResManager.loadKDString("推送企业微信消息失败，原因：%s。",
                                "WeixinqyHandler_1", "bos-mservice-message"), msgResult.getString("errmsg")));
                    }
                }
            }
            rs = MessageUtils.wrapResult("success");
            // The success result echoes the caller's msgId, as sendMessage does.
            rs.put("msgid", messageInfo.getMsgId());
        } catch (Exception e) {
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * 更新任务卡片消息指定按钮的可点击状态.
     *
     * @param messageInfo 消息体
     * @param accessToken 令牌
     * @return 返回结果
     */
    private static JSONObject updateMessage(WeixinqyMessageInfo messageInfo, String accessToken,
        MsgChannelInfo weixinCacheInfo, String clickedKey) {
        logger.debug("update taskcard start ,type is " + messageInfo.getMsgType());
        StringBuilder url = new StringBuilder();
        String domain = AccessTokenUtils.getWeiXinQyDomain(weixinCacheInfo);
        logger.debug("updateMessage domain:" + domain);
        url.append(domain).append("cgi-bin/message/update_taskcard?access_token=");
        url.append(accessToken);

        // 接受和发送消息类型都是json的两种
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");

        JSONObject messageBody = new JSONObject();
        // The agentid goes as the raw string from the channel, not parsed to a number.
        messageBody.put("agentid", weixinCacheInfo.getAgentid());
        // task_id用于更新按钮，每个任务都必须唯一
        if (messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {
            messageBody.put(TASK_ID, messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
        } else {
            messageBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
        }
        // 可以更新按钮的用户列表（userid形式）
        List<String> userArray = new ArrayList<>();
        // The user id string is wrapped as one list element, so a multi-user string is sent as a
        // single entry.
        userArray.add(messageInfo.getUserIds());
        messageBody.put("userids", userArray);
        // 用户点击的哪个按钮，则更新该按钮的文字
        messageBody.put("clicked_key", clickedKey);

        JSONObject msgResult = new JSONObject();
        try {
            String result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            msgResult = JSONObject.parseObject(result);
        } catch (Exception e) {
            logger.warn("updateMessage taskcard is wrong, error info is: " + e.getMessage());
            // Failure mirrors pushMessage: the string "101" plus the exception message, which
            // callers read through getInteger and getString.
            msgResult.put(ERRORCODE, "101");
            msgResult.put("errmsg", e.getMessage());
        }
        return msgResult;
    }

}
