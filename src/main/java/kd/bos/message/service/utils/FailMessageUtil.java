/*
 * Stores, reads and resends per-channel message deliveries that failed, as records of the
 * wf_msg_failmessage entity keyed by the channel message id. Records are written by
 * saveFailMessage, or by dealFailMessage for manual handling. getFailMessageData reads them back
 * as lower-case row maps, filling message fields from wf_msg_message or from a messageInfo
 * snapshot kept in the record's config JSON, and wrapMessageInfo turns each map back into a
 * MessageInfo. batchResendFailMessage pages ids or infos in groups of 100 and publishes each
 * message to the workflow message-center queue, or as a business message for manual-handling
 * records. updateFailMessage later deletes or updates the record, and getFailMessageById formats
 * one record for display in the request language.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 失败消息的存储、查询与重发处理
 */
public class FailMessageUtil {

    private static Log logger = LogFactory.getLog(FailMessageUtil.class);
    /**
     * Column names of wf_msg_failmessage and keys of the row maps built by putFailMsgData, which
     * stores every key in lower case.
     */
    private static final String USERIDS = "userids";
    private static final String CONFIG = "config";
    public static final String CHANNEL = "channel";
    private static final String PARAM = "param";
    private static final String EMAIL = "email";
    private static final String TPLSCENE = "tplscene";
    private static final String MESSAGEID = "messageid";
    private static final String SENDERNAME = "sendername";
    private static final String ENTITYNAME = "entityname";
    private static final String CREATEDATE = "createdate";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    public static final String COMMONLANG = "commonlang";
    /**
     * Language key that holds a language-neutral value; commonlangToGlang moves a commonlang item
     * here before saving, and getGLang falls back to it when the current-language value is empty.
     */
    private static final String GLANG = "GLang";
    public static final String LANG = "lang";
    private static final String ATTACHMENTURLS = "attachmentUrls";
    private static final String TEMPLATE = "template";
    /**
     * Entity of the failed-message records, one record per channel message, with the channel
     * message id as its primary key.
     */
    private static final String WF_MSG_FAILMESSAGE = "wf_msg_failmessage";
    /**
     * Resend counter: saveFailMessage and dealFailMessage set it to 0, and resendMsgByIds adds one
     * to each record whose page was published.
     */
    private static final String RETRY = "retry";
    /**
     * State values of a record: normal after saveFailMessage, then success or fail after
     * updateFailMessage depending on whether a failure reason was passed.
     */
    public static final String NORMAL = "normal";
    public static final String FAIL = "fail";
    public static final String SUCCESS = "success";
    private static final String ISSIGNLEEMAIL = "isSignleEmail";
    public static final String RUNTIMECONFIG = "runtimeconfig";
    private static final String MSGURL = "msgUrl";
    private static final String TRACEID = "traceId";

    public static final String USERFILTER = "userFilter";
    public static final String SYSTEMDISABLED = "systemDisabled";
    public static final String INTERNATIONAL_PHONE = "internationalPhoneNumbers";
    public static final String INTERNATIONAL_PHONE_USER = "internationalPhoneNumbersUsers";
    public static final String NOOPENID = "noOpenId";

    /**消息发送校验信息 拦截用户信息*/
    public static final String MSGVERIFYINFO = "msgVerifyInfo";
    /**消息发送成功用户*/
    public static final String SUCCESSSENDUSER = "successSendUser";
    /**
     * Has the same string value as SUCCESSSENDUSER, so both constants read and write the same
     * params entry; adornMessageUser replaces the raw list with Long ids under it.
     */
    public static final String SUCCESSSENDUSERINFO = "successSendUser";
    /**
     * When params hold this entry, adornMessageUser leaves the receivers untouched and
     * getMessageLogRuntimeConfig drops the success-user list from the runtime config.
     */
    public static final String FAILCHANNEL = "failChannel";
    /**消息渠道内容解析信息*/
    public static final String MSGTPLPARSE = "msgTplParser";
    public static final String TITLEPARSERESULT = "titleParseResult";
    public static final String CONTENTPARSERESULT = "contentParseResult";
    public static final String FAILREASON = "failReason";
    public static final String VARIABLES = "variables";
    /**
     * State of records handed over to manual handling; sendFailMessage publishes these as business
     * messages instead of sending them through their channel again.
     */
    public static final String DEALFAIL = "dealfail";
    /**消息发送中状态*/
    public static final String WAITSEND = "waitsend";

    /** 不持久化消息结构记录到wf_msg_message，配置在wf_msg_failmessage */
    public static final String NOSAVEMESSAGE = "noSaveMessage";
    /**
     * Params entry that saveFailMessage keeps out of the serialized config and puts back
     * afterwards, so the caller's params map still holds it.
     */
    public static final String BIZENTITYOBJECT = "bizEntityObject";

    //短信模板编号与变量，支持多语言
    public static final String SMSTPLNUMBER = "smstplnumber";
    /**
     * Runtime-config keys under which getMessageLogRuntimeConfig stores the SMS template number
     * and variables, and from which wrapMessageInfo restores them as locale strings.
     */
    public static final String SMSTPLVARIABLE = "smstplvariable";

    /**
     * 根据失败消息id 获取重发失败参数
     *
     * @param failMsgId
     * @return
     */
    public static Map<String, Object> getFailMessageById(Long failMsgId) {
        // Reuses the batch loader with a one-element id list; when no record matches, the method
        // returns an empty map instead of null.
        List<Long> failMsgIds = new ArrayList<>();
        failMsgIds.add(failMsgId);
        List<Map<String, Object>> failMsgDatas = getFailMessageData(failMsgIds);
        Map<String, Object> failMessageInfo = null;
        if (failMsgDatas != null && failMsgDatas.size() > 0){
            Map<String, Object> failMsgData = failMsgDatas.get(0);
            failMessageInfo = new HashMap<>(failMsgData.size());
            // With stored receiver ids, the display value is their user names; without any, the
            // phone or email address kept in config is shown under param instead.
            Object receiverIds =  failMsgData.get(USERIDS);
            StringBuilder usernames = new StringBuilder();
            if(StringUtils.isNotBlank(receiverIds)){
                // The ids are parsed with Long.parseLong, so each comma-separated part must be a
                // plain number.
                String [] receiverArray = ((String) receiverIds).split(",");
                List<Long> reIds = new ArrayList<>(receiverArray.length);
                for (String ra : receiverArray) {
                    reIds.add(Long.parseLong(ra));
                }
                List<Map<String, Object>> userdoArray = UserServiceHelper.getUserInfoByID(reIds);
                if(userdoArray!=null && userdoArray.size() != 0){
                    // Joins names with commas and none after the last; users A, B and C give
                    // "A,B,C" in the order UserServiceHelper returns them.
                    for(int i=0;i<userdoArray.size();i++){
                        if(i == userdoArray.size()-1){
                            usernames.append(userdoArray.get(i).get("name"));
                        }else{
                            usernames.append(userdoArray.get(i).get("name")).append(",");
                        }
                    }
                }
            }else{
                Object configData =  failMsgData.get(CONFIG);
                if(StringUtils.isNotBlank(configData)){
                    Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString((String) configData, Map.class);
                    String channel = (String)failMsgData.get(CHANNEL);
                    // The sms channel shows the config phone entry and the email channel its email
                    // entry, each as "" when blank; any other channel shows the whole config map
                    // as text.
                    if("sms".equals(channel)){
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get("phone")) ? "" : param.get("phone").toString());
                    }else if(EMAIL.equals(channel)){
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get("email")) ? "" : param.get("email").toString());
                    }else{
                        failMessageInfo.put(PARAM, param.toString());
                    }
                }
            }
            String tplScene = (String)failMsgData.get(TPLSCENE);
            //消息类型
            DynamicObjectCollection typedo = QueryServiceHelper.query("msg_type", "name", new QFilter[]{new QFilter("id", "=", failMsgData.get("type"))});

            ORM orm = ORM.create();
            // Loads multi-language fields with all their languages, so the name fields come back
            // as language-to-text maps that wrapLocalStringProperty reads.
            orm.hint().setLoadMultiLang(true);
            if(StringUtils.isNotBlank(tplScene)){
                DynamicObject scenedo = orm.queryOne("msg_tplscene", "id, number, name",
                        new QFilter[]{new QFilter("number", "=",tplScene)});
                if(scenedo != null){
                    ILocaleString scenedoLs = wrapLocalStringProperty(scenedo.get("name"));
                    failMessageInfo.put(TPLSCENE, ObjectUtils.isEmpty(scenedoLs) ? "" : scenedoLs.getLocaleValue());
                }
            }
            Object templateNumber = failMsgData.get(TEMPLATE);
            if(StringUtils.isNotBlank(templateNumber)){
                DynamicObject tplObj = orm.queryOne("msg_template", "id, number, name",
                        new QFilter[]{new QFilter("number", "=",templateNumber)});
                if(tplObj != null){
                    ILocaleString tplObjLs = wrapLocalStringProperty(tplObj.get("name"));
                    failMessageInfo.put("tpl", ObjectUtils.isEmpty(tplObjLs) ? "" : tplObjLs.getLocaleValue());
                }
            }
            // Prefers the record's own channel content; when it exists but has no value, the
            // CONTENT column merged from wf_msg_message is shown instead.
            Object channelContent = failMsgData.get("channelcontent");
            if (channelContent != null && MessageUtils.isEmpty((ILocaleString) channelContent)) {
                channelContent = failMsgData.get(CONTENT);
            }
            failMessageInfo.put("id", failMsgData.get("id"));
            failMessageInfo.put(MESSAGEID, failMsgData.get(MESSAGEID));
            ILocaleString senderName = wrapLocalStringProperty(failMsgData.get(SENDERNAME));
            // 发送人
            failMessageInfo.put(SENDERNAME, senderName.getLocaleValue());
            // Stores the StringBuilder itself, not its text; it is empty when no receiver ids were
            // stored.
            failMessageInfo.put("receiver",usernames);
            // 实体
            ILocaleString entityName = wrapLocalStringProperty(failMsgData.get(ENTITYNAME));
            failMessageInfo.put(ENTITYNAME, ObjectUtils.isEmpty(entityName) ? "" : entityName.getLocaleValue());
            // 类型
            failMessageInfo.put("type", typedo != null && typedo.size() > 0 ? typedo.get(0).getString("name") : "");
            ILocaleString channelName = wrapLocalStringProperty(failMsgData.get("channelname"));
            // channelnumber keeps the raw channel code while channel holds the localized display
            // name from channelname.
            failMessageInfo.put("channelnumber",failMsgData.get(CHANNEL));
            failMessageInfo.put(CHANNEL, channelName.getLocaleValue());
            ILocaleString messageTag = wrapLocalStringProperty(failMsgData.get("tag"));
            if(!ObjectUtils.isEmpty(messageTag)){
                failMessageInfo.put("tag", messageTag.getLocaleValue());
            }
            // createdate is filled from modifydate, so the display shows the time the record last
            // changed.
            failMessageInfo.put(CREATEDATE,failMsgData.get("modifydate"));
            ILocaleString title = wrapLocalStringProperty(failMsgData.get(TITLE));
            // getGLang gives the current-language title, or the GLang item when that value is
            // empty.
            failMessageInfo.put(TITLE, getGLang(title));
            ILocaleString content = wrapLocalStringProperty(channelContent);
            failMessageInfo.put("msgurl",failMsgData.get("mobcontenturl"));
            failMessageInfo.put("failreason", failMsgData.get("reason"));
            failMessageInfo.put("config", failMsgData.get("config"));
            failMessageInfo.put(RUNTIMECONFIG, failMsgData.get(RUNTIMECONFIG));
            failMessageInfo.put("state", failMsgData.get("state"));
            failMessageInfo.put("toall", failMsgData.get("toall"));

            Lang lang = RequestContext.get().getLang();
            // Only the content entry whose key equals the request language name, ignoring case, is
            // shown. It is either the JSON pair of channel and desensitized content written by
            // saveFailMessage or updateFailMessage, or plain text, which fails to parse and is
            // shown as it stands.
            for (Map.Entry<String, String> entry : content.entrySet()) {
                String key = entry.getKey();
                if (lang.name().equalsIgnoreCase(key)) {
                    // 处理脱敏
                    if (entry.getValue() != null) {
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(entry.getValue());
                            failMessageInfo.put(CONTENT, jsonObject.getString("channelcontent"));
                            failMessageInfo.put("desenscontent", jsonObject.getString("desenscontent"));
                        } catch (Exception e) {
                            failMessageInfo.put(CONTENT, entry.getValue());
                        }
                    }
                }
            }
            Object desenscontent = failMsgData.get("desenscontent");
            // A desenscontent entry that is already a locale string takes precedence over the one
            // read from the content JSON above.
            if (desenscontent instanceof ILocaleString) {
                failMessageInfo.put("desenscontent", getGLang((ILocaleString) desenscontent));
            }
        }
        return failMessageInfo == null ? new HashMap<>() : failMessageInfo;
    }

    /**
     * True only when the value's text parses as a JSON object with fastjson; null, blank or
     * unparsable text gives false. isContainDesensContent uses this to spot the desensitized
     * content format.
     */
    public static boolean isJSONObject(Object object) {
        if (StringUtils.isNotBlank(object)) {
            try {
                JSONObject.parseObject(object.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 批量重发失败消息
     *
     * @param failMsgIds
     * @param failMsgInfos
     * @return
     */
    public static List<Long> batchResendFailMessage(List<Long> failMsgIds, List<MessageInfo> failMsgInfos){
        // Ids of the records handed on for sending, collected across all pages; the caller uses
        // them as the resend successes.
        List<Long> successIds  = new ArrayList<Long>();
        int batchCount = 100;
        int totalCount = failMsgIds == null || (failMsgIds.isEmpty() && failMsgInfos != null) ? failMsgInfos.size() : failMsgIds.size();
        // Ceiling division into pages of 100. For example, 250 items give 3 pages: [0,100),
        // [100,200) and [200,250). totalCount is taken from failMsgInfos when failMsgIds is null,
        // or empty with failMsgInfos given; an empty id list with no infos gives 0 pages.
        int pageCount = (totalCount%batchCount) !=0 ? (totalCount / batchCount)+1 : (totalCount / batchCount);
        try {
            // When failMsgIds is given and not empty it drives every page, and failMsgInfos is
            // ignored; otherwise the infos are paged.
            for(int i=0;i<pageCount;i++){
                int startIndex = (i * batchCount);
                int endIndex = ((i+1)*batchCount) > totalCount ? totalCount : ((i+1)*batchCount);
                if(failMsgIds == null || failMsgIds.size() == 0){
                    List<MessageInfo> failMessageList = failMsgInfos.subList(startIndex, endIndex);
                    resendMsgByInfos(failMessageList, successIds);
                }else{
                    List<Long> msgIds = failMsgIds.subList(startIndex, endIndex);
                    resendMsgByIds(msgIds, successIds);
                }
            }
        }catch (Exception e){
            logger.warn("batchResendFailMessage--exception:" + MessageUtils.getExceptionStacktrace(e));
        }
        return successIds;
    }

    /**
     * 根据id重发消息
     * @param msgIds
     * @param successIds
     */
    private static void resendMsgByIds(List<Long> msgIds, List<Long> successIds){
        // Resends one page of stored records: load them, rebuild their MessageInfo, publish them,
        // then count the retry on each published record.
        if(msgIds == null || msgIds.isEmpty()){
            return;
        }
        List<Map<String, Object>> failMsgDatas = getFailMessageData(msgIds);
        List<MessageInfo> failMessageList = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        if(failMsgDatas != null && failMsgDatas.size() > 0){
            for(int i=0;i<failMsgDatas.size();i++){
                Map<String, Object> failMsg = failMsgDatas.get(i);
                MessageInfo messageInfo = wrapMessageInfo(failMsg);
                //转人工处理场景不走完整渠道处理
                if(DEALFAIL.equals(failMsg.get("state"))){
                    messageInfo.putParam("state", DEALFAIL);
                }
                // Records in waitsend get _overflowResend, which lets updateFailMessage overwrite
                // their waitsend state after this resend.
                if(WAITSEND.equals(failMsg.get("state"))){
                    messageInfo.putParam("_overflowResend", "true");
                }
                failMessageList.add(messageInfo);
            }
            // Passes false because these records already exist in wf_msg_failmessage and need no
            // storing before sending.
            ids = sendFailMessage(failMessageList,false);
            successIds.addAll(ids);
        }
        // Adds one to retry on every record sent in this page, and saves them together.
        if(!ids.isEmpty()){
            DynamicObject[] failMsgs = BusinessDataServiceHelper.load(WF_MSG_FAILMESSAGE,
                    "id,"+RETRY, new QFilter[]{new QFilter("id", "in", ids)});
            if (failMsgs != null && failMsgs.length > 0) {
                for (DynamicObject failMsg : failMsgs) {
                    failMsg.set(RETRY, failMsg.getInt(RETRY) + 1);
                }
                SaveServiceHelper.save(failMsgs);
            }
        }
    }

    /**
     * 根据messageInfo重发消息
     * @param failMsgInfos
     * @param successIds
     */
    private static void resendMsgByInfos(List<MessageInfo> failMsgInfos, List<Long> successIds){
        // Resends MessageInfo objects that may not have records yet; sendFailMessage stores the
        // missing ones first. The retry counter is not raised on this path.
        if(failMsgInfos == null || failMsgInfos.isEmpty()){
            return;
        }
        List<Long> ids = sendFailMessage(failMsgInfos,true);
        successIds.addAll(ids);
    }

    /**
     * 根据失败数据包装messageInfo
     *
     * @param failMsg
     * @return
     */
    public static MessageInfo wrapMessageInfo(Map<String, Object> failMsg) {
        // Rebuilds a MessageInfo from a row map of getFailMessageData: messageid becomes the
        // message id and the record id becomes the channel message id, so later updates find this
        // record.
        List<Long> userIdList = new ArrayList<>(1);
        Object uId = failMsg.get(USERIDS);
        if (StringUtils.isNotBlank(uId)) {
            // Blank parts and the literal text null are skipped; for example "5,,null,7" gives the
            // receiver list [5, 7].
            String[] userIdStr = ((String) uId).split(",");
            for (String userId : userIdStr) {
                if (StringUtils.isNotBlank(userId) && !"null".equalsIgnoreCase(userId)) {
                    userIdList.add(Long.valueOf(userId));
                }
            }
        }
        // Same content fallback as getFailMessageById: empty channel content gives way to the
        // CONTENT column from wf_msg_message.
        Object channelContent = failMsg.get("channelcontent");
        if (channelContent != null && MessageUtils.isEmpty((ILocaleString) channelContent)) {
            channelContent = failMsg.get(CONTENT);
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId((Long) failMsg.get(MESSAGEID));
        messageInfo.setChannelMsgId((Long) failMsg.get("id"));
        messageInfo.setUserIds(userIdList);
        messageInfo.setMessageTitle(wrapLocalStringProperty(failMsg.get(TITLE)));
        // wrapContent splits JSON-pair content into plain and desensitized locale strings; an
        // entry missing from its result leaves that message field unset.
        Map<String, ILocaleString> contentMap = wrapContent(channelContent);
        if (contentMap.get(CONTENT) != null)
            messageInfo.setMessageContent(contentMap.get(CONTENT));
        if (contentMap.get("desenscontent") != null)
            messageInfo.setDesensMessageContent(contentMap.get("desenscontent"));
        // The sender is kept as a string id; a blank value becomes 0, the same value
        // saveMessageInfoToConfig writes as "0" when there is no sender.
        messageInfo.setSenderId(StringUtils.isNotBlank(failMsg.get("sender")) ? Long.parseLong((String) failMsg.get("sender")) : 0L);
        messageInfo.setMessageSenderName(wrapLocalStringProperty(failMsg.get(SENDERNAME)));
        messageInfo.setContentUrl((String) failMsg.get("contenturl"));
        messageInfo.setMobContentUrl((String) failMsg.get("mobcontenturl"));
        messageInfo.setEntityNumber((String) failMsg.get("entitynumber"));
        messageInfo.setOperation((String) failMsg.get("operation"));
        messageInfo.setBizDataId(StringUtils.isNotBlank(failMsg.get("bizdataid")) ? (Long) failMsg.get("bizdataid") : null);
        messageInfo.setMessageTag(wrapLocalStringProperty(failMsg.get("tag")));
        messageInfo.setSource((String) failMsg.get("source"));
        messageInfo.setPubaccNumber((String) failMsg.get("pubaccnumber"));
        messageInfo.setTplScene(((String) failMsg.get(TPLSCENE)));
        messageInfo.setNotifyType(((String) failMsg.get(CHANNEL)));
        // The stored config JSON becomes the params; blank or "{}" config yields a new empty map,
        // so params are never null after this step.
        Map<String, Object> params = null;
        String config = (String)failMsg.get(CONFIG);
        if(StringUtils.isNotBlank(config) && !"{}".equals(config)){
            params = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
        }
        if(params == null){
            params = new HashMap<>();
        }

        // Runtime config is merged over config, so a key present in both takes the runtime value;
        // the SMS template number and variables are also restored to their own message fields.
        String runtimeConfig = (String)failMsg.get(RUNTIMECONFIG);
        if(StringUtils.isNotBlank(runtimeConfig) && !"{}".equals(runtimeConfig)){
            Map<String, Object> runtimeParams = (Map<String, Object>) SerializationUtils.fromJsonString(runtimeConfig, Map.class);
            if(runtimeParams != null) {
                Object smsTplNumber = runtimeParams.get(SMSTPLNUMBER);
                Object smsTplVariable = runtimeParams.get(SMSTPLVARIABLE);
                if (smsTplNumber != null) {
                    messageInfo.setSmsTplNumber(parseObjectToLocaleString(smsTplNumber));
                }
                if (smsTplVariable != null) {
                    messageInfo.setSmsTplVariable(parseObjectToLocaleString(smsTplVariable));
                }
            }
            params.putAll(runtimeParams);
        }
        messageInfo.setParams(params);

        // Attachment URLs in params were written by storeMessageAttachment; the attachment data is
        // downloaded again so an email resend carries its files.
        if(params.containsKey(ATTACHMENTURLS)){
            //下载附件数据
            MessageAttachmentUtils.downloadAttachmentData(messageInfo);
        }
        if(params.containsKey(ISSIGNLEEMAIL)){
            //是否单独邮件发送
            boolean signleEmail = (Boolean) params.get(ISSIGNLEEMAIL);
            messageInfo.setSignleEmail(signleEmail);
        }
        messageInfo.setTemplateNumber((String) failMsg.get(TEMPLATE));
        messageInfo.setToAll((Boolean) failMsg.get("toall"));
        return messageInfo;
    }

    /**
     * Reads a multi-language column as a map of language to text; every value is cast to String. A
     * null property produces an empty LocaleString before the fallback in getILocalString.
     */
    private static ILocaleString wrapLocalStringProperty(Object property) {
        LocaleString ls = new LocaleString();
        if (property != null) {
            Map<String, Object> tmap = (Map<String, Object>) property;
            for (Map.Entry<String, Object> entry : tmap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                ls.setItem(key, (String) value);
            }
        }
        return getILocalString(ls);
    }

    /**
     * Makes sure the current-language item has a value so getLocaleValue returns text. Order: the
     * current language's own value, then GLang (when set, nothing is copied), then the default
     * language's value, then the first non-empty value. For example, request language zh_CN with
     * zh_CN and GLang empty and default en_US = "Hi" sets zh_CN to "Hi". Returns null when the
     * locale string is empty.
     */
    private static ILocaleString getILocalString(LocaleString ls) {
        // 当前语种
        String lang = RequestContext.get().getLang().toString();
        // LocaleString不存在
        if (ObjectUtils.isEmpty(ls))
            return null;
        // 获取当前语种值
        String langValue = ls.get(lang);
        if (StringUtils.isEmpty(langValue)) {
            String gLang = ls.get(GLANG);
            if (StringUtils.isEmpty(gLang)) {
                String defaultLang = InteServiceHelper.getDefaultLangNumber();
                String defaultLangValue = ls.get(defaultLang);
                if (StringUtils.isEmpty(defaultLangValue)) {
                    // Last resort: copies the first non-empty value in the map's iteration order
                    // into the current language.
                    Set<Map.Entry<String, String>> entries = ls.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String value = entry.getValue();
                        if (StringUtils.isNotEmpty(value)) {
                            ls.setItem(lang, value);
                            break;
                        }
                    }
                } else {
                    ls.setItem(lang, defaultLangValue);
                }
            }
        } else {
            ls.setItem(lang, langValue);
        }

        return ls;
    }

    /**
     * Returns a map with key content and, for the JSON-pair format, key desenscontent; any input
     * that is not a map gives an empty map and the caller leaves the content unset.
     */
    private static Map<String, ILocaleString> wrapContent(Object property){
        Map<String, ILocaleString> map = new HashMap<>(2);
        if(!(property instanceof Map)){
            return map;
        }
        ILocaleString contentLocale = new LocaleString();
        Map<String, Object> temp = (Map<String, Object>) property;
        // Once any value is JSON, every non-blank value is parsed as a pair; for example zh_CN =
        // {"channelcontent":"a","desenscontent":"b"} gives content a and desensitized content b
        // for zh_CN. Blank or null values become "" in both.
        if (isContainDesensContent(property)) {
            LocaleString desensContentLocale = new LocaleString();
            for (Map.Entry<String, Object> entry : temp.entrySet()) {
                String key = entry.getKey();
                String content; String desensContent;
                Object value = entry.getValue();
                if (value != null && !StringUtils.isBlank(value.toString())) {
                    JSONObject jsonObject = JSONObject.parseObject(value.toString());
                    content = jsonObject.getString("channelcontent");
                    desensContent = jsonObject.getString("desenscontent");
                } else {
                    content = "";
                    desensContent = "";
                }
                contentLocale.setItem(key, content);
                desensContentLocale.setItem(key, desensContent);
            }
            map.put(CONTENT, contentLocale);
            map.put("desenscontent", desensContentLocale);
        } else {
            // Without JSON values the map is ordinary multi-language text and passes through the
            // same fallback as other locale fields.
            contentLocale = wrapLocalStringProperty(property);
            map.put(CONTENT, contentLocale);
        }
        return map;
    }

    /**
     * True as soon as one language value parses as a JSON object, which marks the content as the
     * pair format written when desensitized content exists.
     */
    private static boolean isContainDesensContent(Object property){
        boolean contain = false;
        if(!(property instanceof Map)){
            return false;
        }
        Map<String, Object> temp = (Map<String, Object>) property;
        for(Map.Entry<String, Object> entry : temp.entrySet()){
            Object value = entry.getValue();
            if(isJSONObject(value)){
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * 获取失败消息数据
     *
     * @param failMsgIds
     * @return
     */
    public static List<Map<String, Object>> getFailMessageData(List<Long> failMsgIds) {
        // Loads records in two passes: wf_msg_failmessage first, then wf_msg_message for the
        // records that still need message fields. An empty result list comes back when no id
        // matches.
        List<Map<String, Object>> failMsgDatas = new ArrayList<>();
        QFilter[] failMsgFilters = {new QFilter("id", "in", failMsgIds)};
        String msgFailFields = "id,messageid,userids,tplscene,reason,pubaccnumber,channel,serviceclass,config,runtimeconfig,template,title,sendername,entityname,channelname,toall,modifydate,state,channelcontent";
        // 加载多语言字段
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection dys = orm.query(WF_MSG_FAILMESSAGE, msgFailFields, failMsgFilters);
        DynamicObject[] failMsgDos = dys.toArray(new DynamicObject[dys.size()]);
        // The first pass builds one lower-case map per record and returns the message ids whose
        // fields must still be read from wf_msg_message.
        List<Long> messageIds = putFailMsgData(msgFailFields,failMsgDos, failMsgDatas, false);
        // No message lookup is needed when every record carries a config snapshot and non-empty
        // channel content.
        if(messageIds.isEmpty()){
            return failMsgDatas;
        }
        QFilter[] msgFilters = {new QFilter("id", "in", messageIds)};
        String msgFields = "ID,TYPE,MOBCONTENTURL,SENDER,CONTENTURL,ENTITYNUMBER,OPERATION,BIZDATAID,SOURCE,TAG,CONTENT";
        // The second pass copies each wf_msg_message column except ID into every map whose
        // messageid matches, with lower-case keys; for example MOBCONTENTURL becomes
        // mobcontenturl, replacing any value taken from the snapshot.
        DynamicObjectCollection dyMsgs = orm.query("wf_msg_message", msgFields, msgFilters);
        DynamicObject[] messageDos = dyMsgs.toArray(new DynamicObject[dyMsgs.size()]);
        putFailMsgData(msgFields,messageDos, failMsgDatas, true);
        return failMsgDatas;
    }

    /**
     * With isMessage false it creates the row maps and returns the message ids to look up; with
     * isMessage true it merges message columns into the existing maps and returns null.
     */
    private static List<Long> putFailMsgData(String properties, DynamicObject[] msgDos,
                                             List<Map<String, Object>> failMsgDatas, boolean isMessage) {
        List<Long> messageIds = null;
        String[] propertyList = properties.split(",");
        if(!isMessage){
            messageIds = new ArrayList<>(msgDos.length);
            for(DynamicObject msgDo : msgDos){
                Map<String, Object> data = new HashMap<>(propertyList.length+11);
                // The snapshot is written before the columns, so a column with the same key
                // overwrites it: id ends up as the record id, not the message id.
                boolean hasSetMsgDataFromConfig = setMsgDataFromConfig(msgDo, data);
                //消息体内容是否需要读message表
                boolean channelContentIsEmpty;
                // Channel content counts as present when the column is not in the loaded
                // properties; only an empty loaded value forces a read of the message table.
                if (!msgDo.containsProperty("channelcontent")) {
                    channelContentIsEmpty = false;
                } else {
                    channelContentIsEmpty = MessageUtils.isEmpty(msgDo.getLocaleString("channelcontent"));
                }
                for(String property : propertyList){
                    String p = property.trim();
                    // A message id is collected when there is no config snapshot, or when channel
                    // content is empty and the CONTENT column of wf_msg_message is needed.
                    if(MESSAGEID.equalsIgnoreCase(p) && (!hasSetMsgDataFromConfig || channelContentIsEmpty)){
                        messageIds.add(msgDo.getLong(p));
                    }
                    data.put(p.toLowerCase(), msgDo.get(p));
                }
                failMsgDatas.add(data);
            }
        }else{
            for(Map<String, Object> failMsgData : failMsgDatas){
                Object messageId = failMsgData.get(MESSAGEID);
                DynamicObject targetMsgDo = null;
                // Linear scan of the loaded messages for each map; the first message whose id
                // equals the map's messageid is used.
                for(DynamicObject msgDo : msgDos){
                    if(messageId.equals(msgDo.getLong("id"))){
                        targetMsgDo = msgDo;
                        break;
                    }
                }
                if(targetMsgDo != null){
                    for(String property : propertyList){
                        String p = property.trim();
                        // Skips ID so the map's id stays the failed-message record id.
                        if(!"id".equalsIgnoreCase(p)){
                            failMsgData.put(p.toLowerCase(), targetMsgDo.get(p));
                        }
                    }
                }
            }
        }
        return messageIds;
    }

    /**
     * 从config设置消息内容相关属性
     * @param msgDo
     * @param data
     * @return
     */
    private static boolean setMsgDataFromConfig(DynamicObject msgDo,Map<String, Object> data){
        // Returns true only when config parses to a map holding a noSaveMessage entry; then the
        // messageInfo snapshot that saveMessageInfoToConfig stored beside it supplies the message
        // fields. Any null, empty or unparsable config returns false and leaves data untouched.
        if(msgDo == null){
            return false;
        }
        String configStr = msgDo.getString(CONFIG);
        if(configStr == null || configStr == ""){
            return false;
        }
        Map<String, Object> configMap = null;
        try{
            configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);
        }catch (Throwable e){
            return false;
        }
        if(configMap == null){
            return false;
        }
        Object noSaveMessage = configMap.get("noSaveMessage");
        if(noSaveMessage == null){
            return false;
        }
        Map<String,Object> messageInfo = (Map<String, Object>) configMap.get("messageInfo");
        data.put("id", messageInfo.get("id"));
        data.put("type", messageInfo.get("type"));
        data.put("mobcontenturl", messageInfo.get("mobcontenturl"));
        data.put("sender", messageInfo.get("sender"));
        data.put("contenturl", messageInfo.get("contenturl"));
        data.put("entitynumber", messageInfo.get("entitynumber"));
        data.put("operation", messageInfo.get("operation"));
        data.put("bizdataid", messageInfo.get("bizdataid"));
        data.put("source", messageInfo.get("source"));
        data.put("tag", messageInfo.get("tag"));
        return true;
    }


    /**
     * 发送消息，把messageInfo存储入库，并且发送入多渠道消息流程处理
     *
     * @param failMessageList
     * @return
     */
    private static List<Long> sendFailMessage(List<MessageInfo> failMessageList, boolean isMsgInfo) {
        // Returns the channel message ids published before any exception; with isMsgInfo true,
        // infos without a record are stored before publishing.
        List<Long> sendSuccessIds = new ArrayList<>();
        MessagePublisher publisher = null;
        try {
            if(isMsgInfo){
                // Only infos whose channel message id is not yet a record are stored, so repeated
                // resends of the same info do not insert a second record.
                List<MessageInfo> needStoreFailMsg = getMessageInfoOfNotExist(failMessageList);
                if(needStoreFailMsg.size() != 0){
                    saveFailMessage(needStoreFailMsg);
                }
            }
            logger.debug("sendFailMessage-- batch send fail message & message publisher");
            // One publisher serves the whole call and is closed in the finally block, also when
            // publishing throws.
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            for (MessageInfo channelMessage : failMessageList) {
                // Manual-handling messages go out as a business message built from the first
                // receiver; every other message has its already-successful receivers removed and
                // its content made multi-language before publishing.
                if (channelMessage.getParams() != null && DEALFAIL.equals(channelMessage.getParams().get("state"))) {
                    // 转人工处理的消息发布为业务消息
                    MessageBussinessInfo info = buildDealMessagePublishData(channelMessage);
                    MessageBussinessPublishUtil.publishBizMessage(info);
                } else {
                    adornMessageUser(channelMessage);
                    wrapMessageMutilLan(channelMessage);
                    publisher.publish(channelMessage);
                }
                // An id counts as sent once publishing returns without an exception.
                sendSuccessIds.add(channelMessage.getChannelMsgId());
            }
        } catch (Exception e) {
            logger.warn("sendFailMessage-- message save or publish failed, description：" + e.getMessage());
        } finally {
            if (publisher != null)
                publisher.close();
        }
        return sendSuccessIds;
    }

    /**
     * 根据整个消息对象的情况，以及发送结果，处理发送的入口userIds，同时处理userFilter参数的处理
     * @param message
     */
    private static void adornMessageUser(MessageInfo message){
        // Removes receivers that a previous attempt already reached, using the success list in
        // params, so a resend does not reach them twice.
        if(message == null){
            return;
        }
        List<Long> userIds = message.getUserIds();
        Map<String, Object> params = message.getParams();
        // 处理userFilter参数
        if(params == null || params.size() == 0){
            return;
        }
        //有失败渠道信息时不处理
        if(!ObjectUtils.isEmpty(message.getParams().get(FAILCHANNEL))){
            return;
        }
        List<Object> successSendUsers = (List<Object>) params.get(SUCCESSSENDUSER);
        if(successSendUsers == null || successSendUsers.size() == 0){
            return;
        }
        // With user ids, the success list is turned into Long ids, written back under the same key
        // and removed from the receivers; for example receivers [1, 2, 3] and success ["2"] leave
        // [1, 3].
        if(userIds != null && !userIds.isEmpty()){
            List<Long> successSendUserIds = getLongCollection(successSendUsers);
            //过滤已经发送成功的用户，防止重复发送
            params.put(SUCCESSSENDUSERINFO,successSendUserIds);
            userIds.removeAll(successSendUserIds);
        }else{
            // Without user ids the success list holds addresses, removed from the email list for
            // an email-category channel or the phone list for a shortMsg channel; an unknown
            // channel changes nothing.
            String notifyType = message.getNotifyType();
            MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel(notifyType);
            if (msgChannel == null) {
                return ;
            }
            if(StringUtils.equals("email",msgChannel.getCategory())) {
                List<String> email = (List<String>)params.get("email");
                if(email!=null) {
                    email.removeAll(successSendUsers);
                }
            }else if(StringUtils.equals("shortMsg",msgChannel.getCategory())) {
                List<String> phone = (List<String>) params.get("phone");
                if(phone!=null) {
                    phone.removeAll(successSendUsers);
                }
            }
        }
    }

    /**
     * Long items are kept as they are; any other item goes through its text, so Integer 5 or "5"
     * both become 5L.
     */
    private static List<Long> getLongCollection(List<Object> colls){
        List<Long> newColls = new ArrayList<>(colls.size());
        for(Object coll : colls){
            if(coll instanceof Long){
                newColls.add((Long)coll);
            } else {
                newColls.add(Long.valueOf(coll+""));
            }
        }
        return newColls;
    }

    /**
     * Builds the business message for a manual-handling resend: only the first receiver (0 when
     * there is none), the message id in a one-element list, the channel code and isResend = true.
     */
    private static MessageBussinessInfo buildDealMessagePublishData(MessageInfo channelMessage){
        MessageBussinessInfo info = new MessageBussinessInfo();
        Map<String, Object> params = new HashMap<>();
        List<Long> userIds = channelMessage.getUserIds();
        Long userId = 0L;
        if(userIds != null && !userIds.isEmpty()){
            userId = channelMessage.getUserIds().get(0);
        }
        params.put("userId", userId);
        List<Long> ids = new ArrayList<>(1);
        ids.add(channelMessage.getId());
        params.put("messageIds", ids);
        params.put(CHANNEL, channelMessage.getNotifyType());
        params.put("isResend",true);
        info.setData(params);
        info.setType(MessageBussinessInfo.Type.DEALMESSAGE.getNumber());
        return info;
    }

    /**
     * Returns the infos whose channel message id has no wf_msg_failmessage record yet. For
     * example, three infos with one stored record give the other two.
     */
    private static List<MessageInfo> getMessageInfoOfNotExist(List<MessageInfo> failMessageList){
        List<Long> ids = new ArrayList<>(failMessageList.size());
        for(MessageInfo messageInfo : failMessageList){
            ids.add(messageInfo.getChannelMsgId());
        }
        DynamicObjectCollection existFailMsgs = QueryServiceHelper.query(WF_MSG_FAILMESSAGE,"id",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<MessageInfo> needStoreFailMsg = new ArrayList<>();
        // When no record exists, the input list itself is returned, not a copy.
        if(existFailMsgs == null || existFailMsgs.size() == 0){
            needStoreFailMsg = failMessageList;
        }else if(existFailMsgs.size() != failMessageList.size()){
            for(MessageInfo messageInfo : failMessageList){
                boolean isNotExist = true;
                for(DynamicObject failMsg : existFailMsgs){
                    if(messageInfo.getChannelMsgId().longValue() == failMsg.getLong("id")){
                        isNotExist = false;
                        break;
                    }
                }
                if(isNotExist){
                    needStoreFailMsg.add(messageInfo);
                }
            }
        }
        return needStoreFailMsg;
    }

    /**
     * 多语处理，渠道内容可能非多语
     *
     * @param message
     */
    private static void wrapMessageMutilLan(MessageInfo message) {
        // Content and title that have no multi-language value are copied from their plain text
        // into every enabled language.
        ILocaleString messageContent = message.getMessageContent();
        if (MessageUtils.isEmpty(messageContent)) {
            String content = message.getContent();
            ILocaleString mcontent = getMultiLangValue(content);
            message.setMessageContent(mcontent);
        }
        ILocaleString messageTitle = message.getMessageTitle();
        if (MessageUtils.isEmpty(messageTitle)) {
            String title = message.getTitle();
            ILocaleString mtitle = getMultiLangValue(title);
            message.setMessageTitle(mtitle);
        }
    }

    /**
     * 按已启用语言把非多语内容转为多语值
     *
     * @param value
     * @return
     */
    private static ILocaleString getMultiLangValue(String value) {
        // Puts the same text under each enabled language; enabled zh_CN and en_US with "Hi" give
        // zh_CN = "Hi" and en_US = "Hi".
        ILocaleString result = new LocaleString();
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        for (EnabledLang enabledLang : enabledLangs) {
            result.put(enabledLang.getNumber(), value);
        }
        return result;
    }


    /**
     * 消息重发之后处理失败消息记录：
     * isDeleteMsg为true时删除该条失败消息，否则更新失败消息的状态和内容
     *
     * @param message
     * @param isDeleteMsg
     * @param msgFailReason
     */
    public static Map<String, Object> updateFailMessage(MessageInfo message, boolean isDeleteMsg, String msgFailReason) {
        // The delete path returns an empty map; the update path returns the record's current retry
        // count under retrysize.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> param = message.getParams();
        if (isDeleteMsg) {
            // On the delete path params must not be null; stored attachments are removed before
            // the record so their data does not outlive it.
            if (param.containsKey(ATTACHMENTURLS)) {
                MessageAttachmentUtils.deleteAttachmentData(message);
                logger.info(String.format("updateFailMessage-deleteAttachmentDate-message[%s]-channel[%s]", message.getId(), message.getChannelMsgId()));
            }
            DeleteServiceHelper.delete(WF_MSG_FAILMESSAGE, new QFilter[]{new QFilter("id", "=", message.getChannelMsgId())});
        }else{
            // The update path expects the record to exist, since its state is read right after
            // loading.
            DynamicObject msg = BusinessDataServiceHelper.loadSingle(message.getChannelMsgId(),WF_MSG_FAILMESSAGE);
            String currentState = msg.getString("state");
            boolean isOverflowResend = param != null && Boolean.parseBoolean(String.valueOf(param.get("_overflowResend")));
            //非waitsend状态或超限重发时才更新状态
            if(!WAITSEND.equals(currentState) || isOverflowResend){
                // A null failure reason means the resend worked, so the state becomes success; any
                // reason sets fail.
                msg.set("state", msgFailReason == null ? SUCCESS : FAIL);
                msg.set("reason", msgFailReason);
            }
            msg.set("modifydate", System.currentTimeMillis());
            // commonlangToGlang changes the message's own title and content objects, moving their
            // commonlang item to GLang.
            msg.set(TITLE, commonlangToGlang(message.getMessageTitle()));
            if (message.getDesensMessageContent() == null) {
                msg.set("channelcontent", commonlangToGlang(message.getMessageContent()));
            } else {
                // With desensitized content, each language is stored as a JSON pair, with "" when
                // that language has no desensitized text; wrapContent and getFailMessageById read
                // this format back.
                ILocaleString desensContent = message.getDesensMessageContent();
                ILocaleString channelContent = commonlangToGlang(message.getMessageContent());
                LocaleString content = new LocaleString();
                for (Map.Entry<String, String> entry : channelContent.entrySet()) {
                    JSONObject jsonObject = new JSONObject();
                    String lang = entry.getKey();
                    String value = entry.getValue();
                    jsonObject.put("channelcontent", value);
                    jsonObject.put("desenscontent", desensContent.get(lang) == null ? "" : desensContent.get(lang));
                    content.put(lang, jsonObject.toJSONString());
                }
                msg.set("channelcontent", content);
            }
            // 重新加载渠道信息，设置渠道名称和服务类
            MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());
            if (channelCfgInfo != null) {
                msg.set("channelname", getChannelName(channelCfgInfo.getName()));
                msg.set("serviceclass", channelCfgInfo.getServiceclass());
            }
            // The runtime config is rebuilt from the stored one plus this attempt's data, and is
            // saved with the record below.
            msg.set(RUNTIMECONFIG, getMessageLogRuntimeConfig(message, msg));
            // 记录中没有模板时补记消息的模板
            if (StringUtils.isBlank(msg.get("template")) && StringUtils.isNotBlank(message.getTemplateNumber())) {
                msg.set("template", message.getTemplateNumber());
            }
            // Runs before the save so any attachment URLs it adds to config are saved with the
            // record.
            storeMessageAttachment(message, msg, channelCfgInfo);
            SaveServiceHelper.save(new DynamicObject[]{msg});
            map.put("retrysize", msg.getInt(RETRY));
        }
        return map;
    }

    /**
     * Returns 0 when the record does not exist, -1 when it is already waitsend (reason left
     * unchanged), and 1 after setting waitsend and saving the reason.
     */
    public static int markAsWaitsend(Long channelMsgId, String reason){
        DynamicObject msg = BusinessDataServiceHelper.loadSingle(channelMsgId,WF_MSG_FAILMESSAGE);
        if(msg == null){
            return 0;
        }
        if(WAITSEND.equals(msg.getString("state"))){
            return -1;
        }
        msg.set("state", WAITSEND);
        msg.set("reason", reason);
        SaveServiceHelper.save(new DynamicObject[]{msg});
        return 1;
    }

    /**
     * 生成失败消息当前次重发的运行时配置
     *
     * @param message
     * @return
     */
    private static String getMessageLogRuntimeConfig(MessageInfo message, DynamicObject msg) {
        // Merges this attempt's data into the stored runtime config JSON; any exception logs the
        // config and returns "".
        String msgLogRealTimeConfig = "";
        try {
            Map<String, Object> runtimeConfig = null;
            if (MessageUtils.isNotEmpty(msg.getString(RUNTIMECONFIG))) {
                runtimeConfig = (Map<String, Object>) SerializationUtils.fromJsonString(msg.getString(RUNTIMECONFIG), Map.class);
            }else{
                runtimeConfig = new HashMap<>();
            }
            // Each attempt overwrites the message URL and the request trace id, and stores the SMS
            // template data only when a template number exists.
            runtimeConfig.put(MSGURL, message.getMobContentUrl());
            runtimeConfig.put(TRACEID, RequestContext.get().getTraceId());
            if(message.getSmsTplNumber()!=null){
                runtimeConfig.put(SMSTPLNUMBER,message.getSmsTplNumber());
                runtimeConfig.put(SMSTPLVARIABLE,message.getSmsTplVariable());
            }
            Map<String, Object> params = message.getParams();
            //非全量发送时记录用户相关信息
            if(!message.isToAll()) {
                if (params.containsKey(USERFILTER)) {
                    Map<String, Object> userFilter = (Map<String, Object>) params.get(USERFILTER);
                    if (userFilter.containsKey(NOOPENID)) {
                        List<Long> noOpenIdUserIds = (List<Long>) userFilter.get(NOOPENID);
                        // Only the first 10 no-open-id users are kept, and the shortened list is
                        // also put into the userFilter map of the message params.
                        if (noOpenIdUserIds.size() > 10) {
                            userFilter.put(NOOPENID, noOpenIdUserIds.subList(0, 10));
                        }
                    }
                    runtimeConfig.put(USERFILTER, userFilter);
                }
                if(params.containsKey(MSGVERIFYINFO)){
                    runtimeConfig.put(MSGVERIFYINFO, params.get(MSGVERIFYINFO));
                }
                // The success-user list is kept only without a failed-channel entry and up to 100
                // entries; 101 or more are replaced by a text marker. In all other cases an older
                // list is removed.
                if(params.containsKey(SUCCESSSENDUSERINFO) && !params.containsKey(FAILCHANNEL)){
                    List<Object> successUsers = (List<Object>)params.get(SUCCESSSENDUSERINFO);
                    if(successUsers.size() > 100){
                        runtimeConfig.put(SUCCESSSENDUSERINFO,"successUser beyond maxRecord[100]");
                    } else {
                        runtimeConfig.put(SUCCESSSENDUSERINFO, successUsers);
                    }
                }else{
                    runtimeConfig.remove(SUCCESSSENDUSERINFO);
                }
                Object failChannel = params.get(FAILCHANNEL);
                //重发的时候 把验证失败渠道信息也重新记录入库
                if(failChannel != null){
                    Map<String,Object> failChl = (Map<String,Object>)failChannel;
                    runtimeConfig.put(FAILCHANNEL,failChl);
                }
            }
            // Template parse results are kept only for the sms channel.
            if("sms".equalsIgnoreCase(message.getNotifyType()) && params.containsKey(MSGTPLPARSE) ){
                runtimeConfig.put(MSGTPLPARSE, params.get(MSGTPLPARSE));
            }
            String runtimeConfigJson = SerializationUtils.toJsonString(runtimeConfig);
            // Text longer than 30000 characters is cut to its first 30000; for example 30500
            // characters keep 30000.
            msgLogRealTimeConfig = runtimeConfigJson.length() > 30000 ? runtimeConfigJson.substring(0, 30000) : runtimeConfigJson;
        } catch (Exception e) {
            logger.info("sendFailMessage-- config:" + msg.getString("config"));
        }
        return msgLogRealTimeConfig;
    }

    /**
     * 存储重发邮件数据的附件
     *
     * @param message
     * @param msg
     */
    private static void storeMessageAttachment(MessageInfo message, DynamicObject msg, MsgChannelInfo msgChannelInfo) {
        // Stores email attachments once: only for an email channel with an attachment, and only
        // when config has no attachment URLs yet.
        boolean isEmailChannel = MessageChannelUtils.isEmailChannel(message.getNotifyType(), msgChannelInfo);
        if (!isEmailChannel || message.getAttachment() == null) {
            return;
        }
        Object param = msg.get(CONFIG);
        boolean needStoreAttachment = Boolean.FALSE;
        Map<String, Object> config;
        if (StringUtils.isNotBlank(param)) {
            config = (Map<String, Object>) SerializationUtils.fromJsonString((String) param, Map.class);
            if (!config.containsKey(ATTACHMENTURLS)) {
                //配置中没有附件地址时才存储附件
                needStoreAttachment = Boolean.TRUE;
            }
        } else {
            // 没有参数时需要重新创建
            config = new HashMap<>();
            needStoreAttachment = Boolean.TRUE;
        }
        if (!needStoreAttachment) {
            return;
        }
        List<String> attachmentUrls = MessageAttachmentUtils.putAttachmentData(message);
        MessageAttachment attachments = message.getAttachment();
        // Config is changed only when every attachment name received a URL; otherwise config stays
        // as it was and the channel message id is logged.
        if (attachmentUrls.size() == attachments.getAttachmentNames().size()) {
            config.put("attachmentNames", attachments.getAttachmentNames());
            config.put(ATTACHMENTURLS, attachmentUrls);
            msg.set(CONFIG, SerializationUtils.toJsonString(config));
        } else {
            logger.info("FailMessageUtil-storeAttachment is error msgid:" + message.getChannelMsgId());
        }
    }

    /**
     * 失败渠道消息数据落库，用于处理消息重发
     *
     * @param messageList
     */
    @Deprecated
    public static void saveFailMessage(List<MessageInfo> messageList) {
        // Without a send context, entity names and sender names are looked up directly from
        // metadata and users.
        saveFailMessage(messageList, null);
    }

    /**
     * 失败渠道消息数据落库，用于处理消息重发
     *
     * @param messageInfos 消息列表
     * @param messageContext 消息上下文，用于获取实体名称和发送人
     */
    public static void saveFailMessage(List<MessageInfo> messageInfos, SendMessageContext messageContext) {
        // Builds one record per message and saves them together in a new transaction of their own.
        // Any exception logs the stack, rolls this transaction back and is not thrown on, so no
        // record of the batch is saved.
        if (null == messageInfos || messageInfos.isEmpty()) {
            return;
        }
        TXHandle tx = TX.requiresNew("MessageCenterServiceImpl_saveFailMessage");
        try {
            DynamicObject[] failMsgArray = new DynamicObject[messageInfos.size()];
            for (int i = 0; i < messageInfos.size(); i++) {
                MessageInfo message = messageInfos.get(i);
                String notifyType = message.getNotifyType();
                // Title and content fall back to their plain text when the multi-language value is
                // empty.
                ILocaleString messageTitle = MessageUtils.isEmpty(message.getMessageTitle()) ? new LocaleString(message.getTitle())
                        : message.getMessageTitle();
                ILocaleString messageContent = MessageUtils.isEmpty(message.getMessageContent()) ? new LocaleString(message.getContent())
                        : message.getMessageContent();
                // 获取发送人
                ILocaleString senderName = MessageUtils.isEmpty(message.getMessageSenderName()) ? getSenderName(message, messageContext) : message.getMessageSenderName();
                // 截去多余字段
                MessageMultilangageUtils.clipLocaleString(senderName, 100);
                MessageMultilangageUtils.clipLocaleString(messageTitle, 500);
                DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FAILMESSAGE);
                // The channel message id becomes the record id, which is how
                // getMessageInfoOfNotExist and updateFailMessage find this record again.
                failMsgObject.set("id", message.getChannelMsgId());
                failMsgObject.set(MESSAGEID, message.getId());
                failMsgObject.set(USERIDS, getUserIds(message));
                // 标题
                failMsgObject.set(TITLE, messageTitle);
                // 失败渠道消息关联实体名称
                failMsgObject.set(ENTITYNAME, getEntityName(message, messageContext));
                // 发送人
                failMsgObject.set(SENDERNAME, senderName);
                // 关联公众号
                failMsgObject.set("pubaccnumber", message.getPubaccNumber());
                //消息场景
                failMsgObject.set(TPLSCENE, message.getTplScene());
                // 处理渠道消息的渠道标识
                failMsgObject.set(CHANNEL, notifyType);
                // The channel name starts as the channel code and the service class as empty;
                // updateFailMessage later fills both from the channel configuration.
                failMsgObject.set("channelname", new LocaleString(notifyType));
                failMsgObject.set("serviceclass", "");

                // 处理重发次数
                failMsgObject.set(RETRY, 0);
                failMsgObject.set("state", NORMAL);
                failMsgObject.set(CREATEDATE, System.currentTimeMillis());
                failMsgObject.set("modifydate", System.currentTimeMillis());
                Map<String, Object> param = message.getParams();
                Object bizEntityObject = null;
                // The params map itself is changed: the messageInfo snapshot and isSignleEmail are
                // added and stay in it after saving.
                if (!param.isEmpty()) {
                    // 存储消息内容到config
                    saveMessageInfoToConfig(param, message);
                    //存储是否电邮单独发送信息
                    param.put(ISSIGNLEEMAIL, message.isSignleEmail());
                    // 序列化时排除业务实体对象
                    if (Objects.nonNull(message.getParams()) && param.containsKey(BIZENTITYOBJECT)) {
                        // The business entity object is removed before serializing and put back
                        // afterwards, so the config holds no copy of it.
                        bizEntityObject = param.remove(BIZENTITYOBJECT);
                    }
                    String config = SerializationUtils.toJsonString(param);
                    // A config longer than 2000 characters is cut to its first 1950; for example
                    // 2100 characters keep 1950.
                    failMsgObject.set(CONFIG, config.length() > 2000 ? config.substring(0, 1950) : config);
                    if (!Objects.isNull(bizEntityObject)) {
                        param.put(BIZENTITYOBJECT, bizEntityObject);
                    }
                }
                failMsgObject.set(TEMPLATE, message.getTemplateNumber());
                failMsgObject.set("toall", message.isToAll());
                // 处理脱敏
                if (message.getDesensMessageContent() == null) {
                    failMsgObject.set("channelcontent", messageContent);
                } else {
                    ILocaleString desensContent = message.getDesensMessageContent();
                    LocaleString content = new LocaleString();
                    // Each language is stored as a JSON pair; the desenscontent key is left out
                    // for a language without desensitized text.
                    for (Map.Entry<String, String> entry : messageContent.entrySet()) {
                        JSONObject jsonObject = new JSONObject();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        jsonObject.put("channelcontent", value);
                        if (desensContent.get(key) != null) {
                            jsonObject.put("desenscontent", desensContent.get(key));
                        }
                        content.put(key, jsonObject.toJSONString());
                    }
                    failMsgObject.set("channelcontent", content);
                }
                failMsgArray[i] = failMsgObject;
            }
            SaveServiceHelper.save(failMsgArray);
        } catch (Exception e) {
            printStackTrace(e);
            logger.info("MessageCenterServiceImpl--message data save failmsg db error" + e.getMessage());
            // Marks only this new transaction for rollback; the caller's own transaction is not
            // affected.
            tx.markRollback();
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    private static void saveMessageInfoToConfig(Map<String, Object> param, MessageInfo message){
        // The snapshot is written only when params hold noSaveMessage; its keys are the ones
        // setMsgDataFromConfig copies back when the record is read.
        if(param!=null && param.get(NOSAVEMESSAGE)!=null){
            Map<String,Object> messageInfo = new HashMap<>(11);
            messageInfo.put("id", message.getId());
            Map<String, Object> typeCacheData = MessageUtils.getMessageTypeInfo(message.getType());
            // Stores the id of the message type found by MessageUtils, so it matches the type id
            // used by getFailMessageById's msg_type query.
            messageInfo.put("type",typeCacheData.get("id"));
            messageInfo.put("mobcontenturl",message.getMobContentUrl());
            // The sender id is kept as text, "0" when there is none, which wrapMessageInfo parses
            // back with Long.parseLong.
            messageInfo.put("sender",message.getSenderId()==null ? "0" : String.valueOf(message.getSenderId()));
            messageInfo.put("contenturl",message.getContentUrl());
            messageInfo.put("entitynumber",message.getEntityNumber());
            messageInfo.put("operation",message.getOperation());
            messageInfo.put("bizdataid",message.getBizDataId());
            messageInfo.put("source",message.getSource());
            ILocaleString messageTag = message.getMessageTag();
            // The multi-language tag takes precedence; the plain tag text is used only when it is
            // null.
            if(messageTag != null){
                messageInfo.put("tag",messageTag);
            } else {
                messageInfo.put("tag",message.getTag());
            }
            param.put("messageInfo",messageInfo);
        }
    }

    /**
     * 获取发送人
     *
     * @param message
     * @return
     */
    public static ILocaleString getSenderName(MessageInfo message) {
        // Same as the two-argument overload without a context, so the sender is loaded from
        // bos_user.
        return getSenderName(message, null);
    }

    /**
     * 获取发送人
     *
     * @param message
     * @return
     */
    public static ILocaleString getSenderName(MessageInfo message, SendMessageContext messageContext) {
        // With no sender name given, the default system-sender text is used, and a non-zero sender
        // id overwrites it per supported language with the user's name. With a name given, the
        // multi-language name wins over the plain one. Any name worked out here is also set on the
        // message.
        ILocaleString messageSenderName = new LocaleString();
        // 未传递发送人名称时按发送人id获取
        if (MessageUtils.isEmpty(message.getSenderName()) && MessageUtils.isEmpty(message.getMessageSenderName())) {
            messageSenderName = ResManager.getLocaleString("系统发送",
                    "MessageCenterServiceImpl_1",
                    "bos-mservice-message");
            if (StringUtils.isBlank(message.getSenderId()) || 0l == message.getSenderId()) {
                // 无发送人时使用系统发送
                message.setMessageSenderName(messageSenderName);
            } else {
                Long senderId = message.getSenderId();
                // The context's sender mapping replaces a per-message user load; when the mapping
                // has no name, the system-sender text stays.
                if (messageContext != null) {
                    Map<Long, ILocaleString> senderMapping = messageContext.getSenderMapping();
                    ILocaleString name = senderMapping.get(senderId);
                    if (MessageUtils.isNotEmpty(name)) {
                        for (Lang lang : MessageMultilangageUtils.getSupportLangs()) {
                            messageSenderName.put(lang.name(), name.get(lang.name()));
                        }
                    }
                } else {
                    // Without context, the user is loaded by id; a missing user or an empty name
                    // keeps the system-sender text.
                    DynamicObject userObject = BusinessDataServiceHelper.loadSingle(senderId, "bos_user");
                    if (userObject != null) {
                        ILocaleString name = userObject.getLocaleString("name");
                        if (MessageUtils.isNotEmpty(name)) {
                            for (Lang lang : MessageMultilangageUtils.getSupportLangs()) {
                                messageSenderName.put(lang.name(), name.get(lang.name()));
                            }
                        }
                    }
                }
                // senderId都已经设置了，就把名称也设置一下
                message.setMessageSenderName(messageSenderName);
            }
        } else {
            // A multi-language sender name is returned as it is; otherwise the plain name is
            // wrapped and stored on the message.
            if (MessageUtils.isNotEmpty(message.getMessageSenderName())) {
                messageSenderName = message.getMessageSenderName();
            } else {
                messageSenderName = new LocaleString(message.getSenderName());
                message.setMessageSenderName(messageSenderName);
            }
        }
        return messageSenderName;
    }

    /**
     * 根据实体number获取实体名称
     * 
     * @param message
     * @param messageContext
     * @return
     */
    private static LocaleString getEntityName(MessageInfo message, SendMessageContext messageContext) {
        // Without context, the form caption of the entity is used and any error is logged; with
        // context, the entity mapping's display name is used. An empty LocaleString comes back
        // when nothing is found.
        String entityNumber = message.getEntityNumber();
        LocaleString entityName = new LocaleString();
        if (messageContext == null) {
            try {
                // 当前实体名称
                if(StringUtils.isNotBlank(entityNumber)){
                    entityName = FormMetadataCache.getFormConfig(entityNumber).getCaption();
                }
            } catch (Exception e) {
                logger.info("SaveChannelMessage and getEntityNameIsError" + e.getMessage());
            }
        } else {
            Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
            MainEntityType mainEntityType = entityMapping.get(entityNumber);
            if (mainEntityType != null) {
                entityName = mainEntityType.getDisplayName();
            }
        }
        return entityName;
    }

    /**
     * 获取用户字符串
     *
     * @param message
     * @return
     */
    private static String getUserIds(MessageInfo message) {
        // Joins the receiver ids with commas, skipping null or empty ids; for example [5, 7] gives
        // "5,7" and an empty list gives "".
        List<Long> receiverUserIds = message.getUserIds();
        StringBuilder sb = new StringBuilder();
        if (receiverUserIds != null && receiverUserIds.size() != 0) {
            for (int j = 0; j < receiverUserIds.size(); j++) {
                Long receiverId = receiverUserIds.get(j);
                if (receiverId == null || MessageUtils.isEmpty(receiverId))
                    continue;
                if (j == receiverUserIds.size() - 1) {
                    sb.append(receiverId);
                } else {
                    sb.append(receiverId).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 输出错误堆栈信息
     *
     * @param e
     */
    private static void printStackTrace(Throwable e) {
        // Logs each stack frame on its own line at info level; the exception message itself is not
        // part of this text.
        StringBuilder traceLog = new StringBuilder();
        StackTraceElement[] stackElements = e.getStackTrace();
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                String str = stackElements[i].toString();
                traceLog.append(str).append("\n");
            }
            logger.info(traceLog.toString());
        }
    }

    /**
     * 按渠道拆分消息，为每个渠道生成一条渠道消息
     *
     * @param mcMessage
     * @return
     */
    @Deprecated
    public static List<MessageInfo> wrapChannelMessage(MessageInfo mcMessage) {
        // Splits the comma-separated notify type into one message copy per channel. mcenter
        // entries are always skipped, and sysnotice is kept only for notice or activity types; for
        // example "sms,email,sysnotice" with type task gives sms and email copies.
        List<MessageInfo> messageList = new ArrayList<>();
        String messageChannel = mcMessage.getNotifyType();
        //消息中心渠道不生成渠道消息
        if("mcenter".equalsIgnoreCase(messageChannel)){
            return messageList;
        }
        if (StringUtils.isNotBlank(messageChannel)) {
            String[] channels = messageChannel.split(",");
            if (channels != null && channels.length > 0) {
                for (String c : channels) {
                    if (StringUtils.isNotBlank(c.trim())) {
                        if (c.trim().equalsIgnoreCase("mcenter") || (!"notice".equals(mcMessage.getType())
                                && !"activity".equals(mcMessage.getType()) && c.trim().equalsIgnoreCase("sysnotice"))) {
                            logger.info(String.format("sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s", messageChannel));
                            continue;
                        }
                        messageList.add(clone(mcMessage, c.trim()));
                    }

                }
            }
        }
        return messageList;
    }

    @Deprecated
    private static MessageInfo clone(MessageInfo mcMessage, String channelNumber) {
        // Each copy gets a new global id as its channel message id; only the email channel keeps
        // the attachment.
        MessageInfo channelMessage = mcMessage.copy();
        // 每种渠道生成一个发送消息
        channelMessage.setNotifyType(channelNumber);
        channelMessage.setAttachment(mcMessage.getAttachment());
        // 非邮件渠道不携带附件
        if(!EMAIL.equals(channelNumber)){
            channelMessage.setAttachment(null);
        }
        channelMessage.setChannelMsgId(DBServiceHelper.genGlobalLongId());
        return channelMessage;
    }

    /**
     * Parses the channel name, stored as a JSON map of language to text, into a locale string; a
     * blank name gives a locale string holding "".
     */
    private static ILocaleString getChannelName(String channel){
        ILocaleString channelName = new LocaleString("");
        if (!StringUtils.isBlank(channel)) {
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(channel, Map.class);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                channelName.setItem(entry.getKey(), entry.getValue());
            }
        }
        return channelName;
    }

    /**
     * Changes the given object in place: an item under commonlang moves to GLang, so {commonlang:
     * "Hi"} becomes {GLang: "Hi"}.
     */
    private static ILocaleString commonlangToGlang(ILocaleString str) {
        if (MessageUtils.isNotEmpty(str) && MessageUtils.isNotEmpty(str.getItem(COMMONLANG))) {
            str.setItem(GLANG, str.getItem(COMMONLANG));
            str.remove(COMMONLANG);
        }
        return str;
    }

    /**
     * Returns "" for an empty locale string, otherwise the current-language value or, when that is
     * empty, the GLang item.
     */
    private static String getGLang(ILocaleString localStr) {
        String str = "";
        if (MessageUtils.isNotEmpty(localStr)) {
            str = localStr.getLocaleValue();
            if (MessageUtils.isEmpty(str)) {
                str = localStr.getItem(GLANG);
            }
        }
        return str;
    }

    /**
     * failMsgs maps a message id string to channels, each with failReason and a MessageInfo under
     * message; successMsgs maps message ids to channels to MessageInfo. Records of successful
     * channels are deleted, existing manual-handling records get the new reason, and the remaining
     * failures become new dealfail records.
     */
    public static void dealFailMessage(JSONObject failMsgs, Map<Long, Map<String,MessageInfo>> successMsgs){
        //处理成功消息和失败消息
        Set<Long> allMsgIds = new HashSet<>();
        //标识是否同时处理成功和失败消息
        boolean hasSuccessMsgs = false;
        boolean hasFailMsgs = false;
        if(failMsgs != null && !failMsgs.isEmpty()){
            Set<String> keySet = failMsgs.keySet();
            keySet.forEach(id -> allMsgIds.add(Long.valueOf(id)));
            hasFailMsgs = true;
        }
        if(successMsgs != null && !successMsgs.isEmpty()){
            allMsgIds.addAll(successMsgs.keySet());
            hasSuccessMsgs = true;
        }
        QFilter filter = new QFilter("messageid", "in", allMsgIds);
        // Records are selected by messageid, so every channel record of each message is loaded.
        DynamicObject[] msgs = BusinessDataServiceHelper.load(WF_MSG_FAILMESSAGE,"id,messageid,channel,retry,state,reason,modifydate,title,channelcontent,userids"
                ,new QFilter[]{filter});

        List<Long> deleteMsgList = new ArrayList<>(msgs.length);
        List<DynamicObject> updateMsgList = new ArrayList<>(msgs.length);
        List<String> cacheKeys = new ArrayList<>();
        for(DynamicObject msg : msgs){
            String channel = msg.getString(CHANNEL);
            Long messageId = msg.getLong("messageid");
            //如果消息处理成功了
            if(hasSuccessMsgs && successMsgs.get(messageId) != null && successMsgs.get(messageId).get(channel) != null){
                //删除正常渠道的消息
                MessageChannelUtils.getChannelConfig(channel);
                deleteMsgList.add(msg.getLong("id"));
            }else{
                String state = msg.getString("state");
                //如果当前消息状态是处理失败,则更新
                JSONObject messageJson = hasFailMsgs ? failMsgs.getJSONObject(messageId.toString()) : null;
                // Only an existing dealfail record is updated with the new reason. Its channel is
                // then removed from failMsgs, and the whole message entry once no channel is left,
                // so the insert loop below does not create it again.
                if(messageJson != null && messageJson.get(channel) != null && DEALFAIL.equals(state)){
                    JSONObject channelMessageJson =  messageJson.getJSONObject(channel);
                    String msgFailReason = channelMessageJson.getString(FAILREASON);
                    msg.set("reason", msgFailReason);
                    msg.set("modifydate", System.currentTimeMillis());
                    String cacheKey = MsgServiceCacheHelper.getDealMessageKey(messageId.toString(), msg.getString(USERIDS), channel);
                    // The cache key built from message id, receivers and channel makes sure each
                    // record is updated only once while the key is present; the keys collected
                    // here are deleted after saving.
                    if(MsgServiceCacheHelper.getCache(cacheKey) == null){
                        updateMsgList.add(msg);
                        MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
                        cacheKeys.add(cacheKey);
                    }
                    messageJson.remove(channel);
                    if(messageJson.isEmpty()){
                        failMsgs.remove(messageId.toString());
                    }
                }
            }
        }
        //如果处理失败
        if(hasFailMsgs){
            failMsgs.forEach((messageId, json) -> {
                JSONObject messageJson = (JSONObject) json;
                messageJson.forEach((channel, channelMessage) -> {
                    JSONObject channelMessageJson = (JSONObject) channelMessage;
                    MessageInfo message = (MessageInfo)channelMessageJson.get("message");
                    String msgFailReason = channelMessageJson.getString(FAILREASON);

                    MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());
                    ILocaleString messageTitle = StringUtils.isBlank(message.getMessageTitle()) ? new LocaleString(message.getTitle())
                            : message.getMessageTitle();
                    ILocaleString messageContent = StringUtils.isBlank(message.getMessageContent()) ? new LocaleString(message.getContent())
                            : message.getMessageContent();
                    // 获取发送人
                    ILocaleString senderName = StringUtils.isBlank(message.getMessageSenderName()) ? getSenderName(message) : message.getMessageSenderName();
                    ILocaleString channelName = channelCfgInfo != null ? getChannelName(channelCfgInfo.getName()) : new LocaleString("");
                    String serviceClass = channelCfgInfo != null ? channelCfgInfo.getServiceclass() : "";
                    DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FAILMESSAGE);
                    String userIds = getUserIds(message);
                    failMsgObject.set(MESSAGEID, message.getId());
                    failMsgObject.set(USERIDS, userIds);
                    // 标题
                    failMsgObject.set(TITLE, messageTitle);
                    // 失败渠道消息关联实体名称
                    failMsgObject.set(ENTITYNAME, getEntityName(message, null));
                    // 发送人
                    failMsgObject.set(SENDERNAME, senderName);
                    // 关联公众号
                    failMsgObject.set("pubaccnumber", message.getPubaccNumber());
                    //消息场景
                    failMsgObject.set(TPLSCENE, message.getTplScene());
                    // 处理渠道消息的渠道标识
                    failMsgObject.set(CHANNEL, message.getNotifyType());
                    failMsgObject.set("channelname", channelName);
                    failMsgObject.set("serviceclass", serviceClass);

                    // 处理重发次数
                    failMsgObject.set(RETRY, 0);
                    failMsgObject.set("state", DEALFAIL);
                    failMsgObject.set(CREATEDATE, System.currentTimeMillis());
                    failMsgObject.set("modifydate", System.currentTimeMillis());
                    failMsgObject.set("reason", msgFailReason);
                    Map<String, Object> param = message.getParams();
                    // The config is stored in full here, without the length limit that
                    // saveFailMessage applies.
                    if (!param.isEmpty()) {
                        String config = SerializationUtils.toJsonString(param);
                        failMsgObject.set(CONFIG, config);
                    }
                    failMsgObject.set("toall", message.isToAll());

                    failMsgObject.set("channelcontent", messageContent);
                    String cacheKey = MsgServiceCacheHelper.getDealMessageKey(message.getId().toString(), userIds, channel);
                    // A new record is added only when its cache key is absent, which stops the
                    // same message, receivers and channel from being inserted twice.
                    if(MsgServiceCacheHelper.getCache(cacheKey) == null){
                        updateMsgList.add(failMsgObject);
                        MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
                    }
                });
            });
        }
        // Deletes run before the save; the cache keys are deleted only when there were updates or
        // inserts to save.
        if(!deleteMsgList.isEmpty()){
            DeleteServiceHelper.delete(WF_MSG_FAILMESSAGE, new QFilter[]{new QFilter("id", "in", deleteMsgList)});
        }
        if(!updateMsgList.isEmpty()){
            SaveServiceHelper.save(updateMsgList.toArray(new DynamicObject[updateMsgList.size()]));
            MsgServiceCacheHelper.deleteCache(cacheKeys.toArray(new String[cacheKeys.size()]));
        }
    }

    /**
     * Accepts a JSON string, a JSONObject or another Map of language to text; values that are not
     * strings become "". A string that is not JSON gives an empty locale string. For example
     * {"zh_CN":"T1","en_US":5} gives zh_CN = T1 and en_US = "".
     */
    private static ILocaleString parseObjectToLocaleString(Object obj){
        ILocaleString localeString = new LocaleString();
        if(obj == null){
            return localeString;
        }
        JSONObject jsonObject = new JSONObject();
        if(obj instanceof String){
            try {
                jsonObject = JSON.parseObject((String)obj);
                for(Map.Entry<String,Object> entry : jsonObject.entrySet()){
                    String value = entry.getValue() instanceof String ? (String)entry.getValue() : "";
                    localeString.put(entry.getKey(),value);
                }
            }catch (Exception e){
                // 非JSON字符串时返回空的多语言值
            }
        }else if(obj instanceof JSONObject){
            jsonObject = (JSONObject)obj;
            for(Map.Entry<String,Object> entry : jsonObject.entrySet()){
                String value = entry.getValue() instanceof String ? (String)entry.getValue() : "";
                localeString.put(entry.getKey(),value);
            }
        }else if(obj instanceof Map){
            Map<String,Object> m = (Map<String,Object>)obj;
            for(Map.Entry<String,Object> entry : m.entrySet()){
                String value = entry.getValue() instanceof String ? (String)entry.getValue() : "";
                localeString.put(entry.getKey(),value);
            }
        }
        return localeString;
    }
}
