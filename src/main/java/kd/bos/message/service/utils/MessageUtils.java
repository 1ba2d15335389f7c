/*
 * Builds the result maps returned for message sends and turns phone strings into 11-character
 * numbers. Two wrapResult overloads produce "result", "code" and "description" keys. The third
 * produces "result", "exceptionStacktrace" and "suggestTips" keys.
 */
package kd.bos.message.service.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageUtils
{
  private static Log logger = LogFactory.getLog(MessageUtils.class);

  public static Map<String, Object> wrapResult(String description) {
    Map<String, Object> sendResult = new HashMap<>();
    // Only the exact text "success" counts as success, giving code "0". Any other text gives code
    // "400". Both cases embed the text in a localized message.
    if ("success".equals(description)) {
      sendResult.put("result", true);
      sendResult.put("code", "0");
      sendResult.put("description", String.format(ResManager.loadKDString("发送成功。%s", "MessageUtils_2", "bos-mservice-message"), description));
    } else {
      sendResult.put("result", false);
      sendResult.put("code", "400");
      sendResult.put("description", String.format(ResManager.loadKDString("发送失败。%s", "MessageUtils_3", "bos-mservice-message"), description));
    }

    // Only the logged copy is changed; the map above already holds the unaltered description.
    if (description.contains("appKey")) {
      description = description.replace("appKey", "ak");
    }
    if (description.contains("ip=")) {
      description = description.replace("ip=", "InternetPro=");
    }
    logger.info("MessageUtils--result: " + description);
    return sendResult;
  }

  /**
   * Copies the caller's values as given, with no localization and no logging.
   */
  public static Map<String, Object> wrapResult(String description, String code, boolean isSuccess) {
    Map<String, Object> sendResult = new HashMap<>();
    sendResult.put("result", isSuccess);
    sendResult.put("code", code);
    sendResult.put("description", description);
    return sendResult;
  }

  /**
   * Always reports failure and, unlike the other overloads, sets no "code" key.
   */
  public static Map<String, Object> wrapResult(String exceptionStacktrace, String suggestTips) {
    Map<String, Object> sendResult = new HashMap<>();
    sendResult.put("result", false);
    sendResult.put("exceptionStacktrace", exceptionStacktrace);
    sendResult.put("suggestTips", suggestTips);
    return sendResult;
  }

  /**
   * Blank entries are dropped. A dashed value keeps the rest after the first dash, without its
   * dashes, so "86-13800000000" and "86-138-0000-0000" become "13800000000", and "86-" is
   * dropped. Otherwise the last 11 characters are kept, so "+8613800000000" becomes "13800000000",
   * and shorter values are dropped.
   */
  public static List<String> wrapPhones(List<String> phoneList) {
    List<String> list = new ArrayList<>();
    for (String phone : phoneList) {
      if (StringUtils.isBlank(phone)) {
        continue;
      }
      if (phone.contains("-")) {
        String[] p = phone.split("-", 2);
        String number = p[1].replace("-", "");
        if (!number.isEmpty()) {
          list.add(number);
        }
      }
      else if (phone.length() >= 11) {
        list.add(phone.substring(phone.length() - 11));
      }
    }
    return list;
  }
}
