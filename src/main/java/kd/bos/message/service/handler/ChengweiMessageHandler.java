/*
 * Sends a templated SMS to each recipient phone through an HTTP JSON endpoint and reports which
 * phones failed. The public send method reads url, id and key from the channel's JSON config with
 * getNewSmsConfigJsonByName, then posts one request per phone, each signed with an MD5 of the
 * epoch-second timestamp plus the key. Each response body is judged by parsePushSmsResult, and
 * failed phones are gathered by user id into the map that wrapResult returns. An error inside a
 * single send is logged and becomes an empty response, so that phone counts as failed and the loop
 * goes on.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class ChengweiMessageHandler {

    private static final Log logger = LogFactory.getLog(ChengweiMessageHandler.class);
    private static final String URL = "url";
    private static final String ID = "id";
    private static final String KEY = "key";
    // 连接超时时间（毫秒）
    private static final int CONNECTIONTIMEOUT = 5000;
    // 读取超时时间（毫秒）
    private static final int READTIMEOUT = 10000;

    /**
     * Returns result TRUE with null data when no phone failed; otherwise FALSE, with data mapping
     * each failed phone's user id to the phone. A phone missing from useridAndPhone is stored
     * under the key "null", so several such phones overwrite one another.
     */
    public static Map<String, Object> sendChengweiShortMessage(MsgChannelInfo msgChannelInfo,
            ShortMessageInfo shortMessageInfo, Map<String, Object> param) {

        logger.debug("sendChengweiShortMessage--into ChengweiMessageHandler begine start");

        // The config JSON is parsed again for each of the three lookups; the null number argument
        // only shows up in the warning log.
        String url = getNewSmsConfigJsonByName(msgChannelInfo.getMobileappconfig(), null, URL);
        String id = getNewSmsConfigJsonByName(msgChannelInfo.getMobileappconfig(), null, ID);
        String key = getNewSmsConfigJsonByName(msgChannelInfo.getMobileappconfig(), null, KEY);

        List<String> phones = MessageUtils.wrapPhones(shortMessageInfo.getPhone());

        Map<String, Object> useridAndPhone = shortMessageInfo.getUseridAndPhone();
        List<String> failPhones = new ArrayList<>(phones.size());
        Map<String, Object> failChannel = new HashMap<>(phones.size());
        try {

            for (String phone : phones) {
                String result = sendChengweiShortMessageSingle(url, id, key, shortMessageInfo, phone, param);
                // 解析返回json
                boolean sendRes = parsePushSmsResult(result);
                if (!sendRes) {
                    failChannel.put(String.valueOf(useridAndPhone.get(phone)), phone);
                    failPhones.add(phone);
                }
            }
        } catch (Exception e) {
            // An exception escaping the loop, such as one from the user-id lookup, drops the
            // failures gathered so far and returns FALSE with the exception message.
            return wrapResult(Boolean.FALSE, null, e.getMessage());
        }
        if (ObjectUtils.isEmpty(failChannel)) {
            return wrapResult(Boolean.TRUE, null, "success");
        }

        // For example, if phones a and b fail, the description is "a,b send fail!".
        return wrapResult(Boolean.FALSE, failChannel, String.format("%s send fail!", String.join(",", failPhones)));
    }

    /**
     * 发送单个短信
     * 
     * @param url
     * @param id
     * @param key
     * @param shortMessageInfo
     * @param phone
     * @return
     */
    private static String sendChengweiShortMessageSingle(String url, String id, String key,
            ShortMessageInfo shortMessageInfo, String phone, Map<String, Object> param) {

        try {

            Map<String, String> headers = new HashMap<>();
            // Seconds, not milliseconds: the token hashes the decimal timestamp followed by the
            // key, so ts 1000 with key "k" hashes "1000k".
            long ts = Instant.now().getEpochSecond();

            String token = DigestUtils.md5Hex(ts + key);
            headers.put(ID, id);
            headers.put("ts", String.valueOf(ts));
            headers.put("token", token);
            headers.put("Content-Type", "application/json");

            // 参数
            JSONObject requestBody = new JSONObject();
            requestBody.put("mobile", phone);
            requestBody.put("templateId", shortMessageInfo.getSmsTplCode());
            // If the variables are not a JSON object, the body is sent without templateValue.
            parseTemplateValue(requestBody, shortMessageInfo.getSmsTplVariable());
            String result =
                HttpClientUtils.postjson(url, headers, requestBody.toJSONString(), CONNECTIONTIMEOUT, READTIMEOUT);

            return result;
        } catch (Exception e) {
            logger.error(e);
            // An empty string tells parsePushSmsResult to treat this phone as failed.
            return "";
        }
    }

    /**
     * Success requires a code of 0, a data object, and a sendStatus other than "2"; an empty or
     * unparsable body is a failure.
     */
    private static boolean parsePushSmsResult(String result) {
        if (StringUtils.isEmpty(result)) {
            return false;
        }
        try {
            JSONObject responseRes = JSON.parseObject(result);
            if (responseRes == null) {
                return false;
            }
            // A missing code unboxes null and throws, which the catch turns into a failure.
            if (responseRes.getInteger("code") != 0) {
                return false;
            }
            JSONObject data = responseRes.getJSONObject("data");
            if (data == null) {
                return false;
            }

            // Any sendStatus other than "2", including a missing one, counts as sent; "2" falls
            // through to false.
            if (!StringUtils.equals("2", data.getString("sendStatus"))) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        return false;
    }

    /**
     * Turns {"name":"x"} into templateValue [{"key":"name","value":"x"}], in the key order of the
     * parsed object; parse errors are only logged.
     */
    private static void parseTemplateValue(JSONObject requestBody, String smsTplVariable) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(smsTplVariable);
            if (jsonObject == null) {
                return;
            }
            JSONArray templateValue = new JSONArray();
            for (String key : jsonObject.keySet()) {
                JSONObject paramValue = new JSONObject();
                paramValue.put("key", key);
                paramValue.put("value", jsonObject.getString(key));
                templateValue.add(paramValue);
            }

            requestBody.put("templateValue", templateValue);
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * Looks in the list named by newsmsprovider for the first entry whose paramname matches name
     * ignoring case, and returns its value; empty config, a missing list, no match or a parse
     * error all give an empty string.
     */
    public static String getNewSmsConfigJsonByName(String config, String number, String name) {
        try {
            JSONObject obj = JSONObject.parseObject(config);
            if (ObjectUtils.isEmpty(obj)) {
                return "";
            }
            // 配置格式：{"newsmsprovider":"Idm","Idm":[{"paramname":"url","paramvalue":""}]}
            // provider对应了内部的配置名称，根据实际的配置名称获取具体的配置项
            String provider = obj.getString("newsmsprovider");
            JSONArray jsonArray = obj.getJSONArray(provider);
            if (ObjectUtils.isEmpty(jsonArray)) {
                return "";
            }
            // 遍历找到唯一的name
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                if (ObjectUtils.isEmpty(jsonObj)) {
                    continue;
                }
                if (StringUtils.equalsIgnoreCase(name, jsonObj.getString("paramname"))) {
                    return getJsonValueByName(jsonObj);
                }
            }
        } catch (Exception e) {
            logger.warn("parse [%s] is error when use [%s] config", config, number);
            return "";
        }
        return "";

    }

    private static String getJsonValueByName(JSONObject obj) {
        if (ObjectUtils.isEmpty(obj)) {
            return "";
        }
        String paramvalue = obj.getString("paramvalue");
        String encryptvalue = obj.getString("paramvalueencrypt");
        // A non-blank encrypted value wins over the plain paramvalue and is returned decoded.
        if (StringUtils.isNotBlank(encryptvalue)) {
            String decryptvalue = Encrypters.decode(encryptvalue);
            return decryptvalue;
        }
        return paramvalue;

    }

    /**
     * Callers read the fixed keys result, data and description.
     */
    private static Map<String, Object> wrapResult(boolean isSuccess, Map<String, Object> result, String description) {
        Map<String, Object> res = new HashMap<>();
        res.put("result", isSuccess);
        res.put("data", result);
        res.put("description", description);
        return res;
    }

}
