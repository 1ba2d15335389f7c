/*
 * Sends one template SMS through Aliyun's SMS client, building the client settings and the request
 * from the channel's SMS provider configuration and from the message. Each setting is read by key
 * through ChengweiMessageHandler.getNewSmsConfigJsonByName from the channel's mobile app config,
 * and a blank endpoint or protocol falls back to a default. The provider's reply code, or any
 * exception thrown while building or sending, is turned into the map MessageUtils.wrapResult
 * builds, with "success" on the good path.
 */
package kd.bos.message.service.handler;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponseBody;
import com.aliyun.teaopenapi.models.Config;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;

/**
 * 阿里云短信处理类 <br>
 * Sends template SMS through Aliyun's SMS API.
 */
public class AliyunMessageHandler {

    private static final Log logger = LogFactory.getLog(AliyunMessageHandler.class);
    /**
     * Keys of the values read from the channel's SMS provider settings by
     * getNewSmsConfigJsonByName.
     */
    private static final String ACCESS_KEY_ID = "accesskeyid";
    private static final String ACCESS_KEY_SECRET = "accesskeysecret";
    private static final String SIGN_NAME = "signname";
    private static final String ENDPOINT = "endpoint";
    private static final String PROTOCOL = "protocol";
    /**
     * Used when the channel sets no endpoint; a blank protocol likewise becomes HTTPS.
     */
    private static final String DEFAULT_ENDPOINT = "dysmsapi.aliyuncs.com";
    private static final String SUCCESS_CODE = "OK";

    /**
     * One request carries every phone, joined with commas. The provider's code "OK" is success;
     * any other code is a failure carrying the provider's message.
     */
    public static Map<String, Object> sendAliyunShortMessage(MsgChannelInfo msgChannelInfo,
            ShortMessageInfo shortMessageInfo, Map<String, Object> param) {
        logger.debug("sendAliyunShortMessage--into AliyunMessageHandler begine start");
        // Settings come from the channel's provider list, read as ChengweiMessageHandler reads its
        // own.
        String config = msgChannelInfo.getMobileappconfig();
        // These two reads sit outside the try, so an exception from them reaches the caller
        // instead of becoming a failure result.
        String endpoint = ChengweiMessageHandler.getNewSmsConfigJsonByName(config, null, ENDPOINT);
        String protocol = ChengweiMessageHandler.getNewSmsConfigJsonByName(config, null, PROTOCOL);
        try {
            Config clientConfig = new Config()
                    .setAccessKeyId(ChengweiMessageHandler.getNewSmsConfigJsonByName(config, null, ACCESS_KEY_ID))
                    .setAccessKeySecret(ChengweiMessageHandler.getNewSmsConfigJsonByName(config, null, ACCESS_KEY_SECRET))
                    .setEndpoint(StringUtils.isBlank(endpoint) ? DEFAULT_ENDPOINT : endpoint)
                    .setProtocol(StringUtils.isBlank(protocol) ? "HTTPS" : protocol);
            // Phones go through MessageUtils.wrapPhones and are joined with commas, e.g. two
            // numbers become "a,b", so a single request reaches all of them; the template
            // variables are passed on unchanged as the string the message carries.
            SendSmsRequest request = new SendSmsRequest()
                    .setPhoneNumbers(String.join(",", MessageUtils.wrapPhones(shortMessageInfo.getPhone())))
                    .setSignName(ChengweiMessageHandler.getNewSmsConfigJsonByName(config, null, SIGN_NAME))
                    .setTemplateCode(shortMessageInfo.getSmsTplCode())
                    .setTemplateParam(shortMessageInfo.getSmsTplVariable());
            // A new client is built for each send, so a change to the channel settings applies to
            // the next message.
            SendSmsResponseBody body = new Client(clientConfig).sendSms(request).getBody();
            logger.info(String.format("aliyun sms result: code [%s], bizId [%s]", body.getCode(), body.getBizId()));
            // The code is compared ignoring case; on any other code the provider's message becomes
            // the result, so the caller sees the failure text instead of success.
            if (!SUCCESS_CODE.equalsIgnoreCase(body.getCode())) {
                return MessageUtils.wrapResult(body.getMessage());
            }
        } catch (Exception e) {
            // Any exception from building the client or sending, network errors included, is
            // logged with its stack trace and returned as a failure result carrying the
            // exception's message.
            logger.warn(String.format("push aliyun sms is error [%s]",
                    kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
            return MessageUtils.wrapResult(e.getMessage());
        }
        return MessageUtils.wrapResult("success");
    }
}
