/*
 * Sends work notifications to WeCom users through a remote light-app service and then switches the
 * state button on task cards. sendMessage checks for the "kingdee_sky" channel and gets a bearer
 * token, either cached or newly requested. It then posts the message body; for link messages it
 * also posts an update at once that selects the card's first button. dealMessage posts the same
 * kind of update but selects the second button. Each service URL is built from getDomain plus
 * client id and secret query parameters, and cards are matched across calls by a bizId built the
 * same way when sending and when updating.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang.RandomStringUtils;

public class WeixinqyPublicHandler {
	private static Log logger = LogFactory.getLog(WeixinqyPublicHandler.class);

	/**
	 * JSON field names used for each card button built by buildTaskCardBody.
	 */
	private static final String TODO = "todo";
	private static final String BTN_KEY = "key";
	private static final String BTN_NAME = "name";
	private static final String BTN_REPLACENAME = "replace_name";

	/**
	 * Default service address, read once when the class loads; getDomain may replace it on each
	 * call.
	 */
	private static final String DOMAIN = WorkflowNetworkConfigProperties.getWeixinqyLightServiceUrl();

	/**
	 * 发送信息 发送卡片、文本消息
	 */
	public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo) {
		logger.info("WeixinqyPublicHandler--sendMessage--推送微信消息" + messageInfo);
		// A null channel means the WeCom service is not configured, and nothing is sent.
		MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("kingdee_sky");
		if (weixinCacheInfo == null) {
			return MessageUtils.wrapResult(
					ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。", "WeixinqyHandler_0", "bos-mservice-message"));
		}
		/* 任务通知类型，跳转url链接单独处理 */
		if (messageInfo.isLinkMsg()) {
			// The URL must be rewritten before pushMessage, because the message body carries both
			// the Base64 form of msgUrl and the part after the domain.
			wrapWeixinqyMessageUrl(messageInfo);
			logger.debug("WeixinqyPublicHandler--sendMessage--微信消息链接：" + messageInfo.getMsgUrl());
		}
		Map<String, Object> rs = new HashMap<>();

		try {
			String accessToken = getAccessToken(weixinCacheInfo);
			if (accessToken == null) {
				return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
			}

			// pushMessage returns an empty object when the HTTP call throws, so success reads as
			// false and the failure text shows a null error code.
			JSONObject msgResult = pushMessage(messageInfo, accessToken, weixinCacheInfo);
			if (!msgResult.getBooleanValue("success")) {
				return MessageUtils
						.wrapResult(String.format(
								ResManager.loadKDString("推送企业微信消息失败：“%1$s”，“%2$s”。", "WeixinqyPublicHandler_0",
										"bos-mservice-message"),
								msgResult.get("errorCode"), msgResult.getString("message")));
			}
			/* 任务通知的卡片消息可以更新状态，其他没有链接url的文本消息不用处理 */
			if (messageInfo.isLinkMsg()) {
				String taskCardType;
				if (TODO.equals(messageInfo.getMsgType())) {
					taskCardType = "todoBtn";
				} else {
					taskCardType = "unreadBtn";
				}
				JSONObject updateBtnResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);
				if (!updateBtnResult.getBooleanValue("success")) {
					return MessageUtils.wrapResult(
							String.format(
									ResManager.loadKDString("推送企业微信消息-更新状态失败：“%1$s”，“%2$s”。",
											"WeixinqyPublicHandler_1", "bos-mservice-message"),
									updateBtnResult.get("errorCode"), updateBtnResult.getString("message")));
				}
			}
			logger.debug("sendMessage--推送企业微信消息success");
			rs = MessageUtils.wrapResult("success");
			// The msgid is added only on full success.
			rs.put("msgid", messageInfo.getMsgId());
		} catch (Exception e) {
			// Any exception inside the try becomes a result map holding only its message.
			rs = MessageUtils.wrapResult(e.getMessage());
		}
		return rs;
	}

	/**
	 * 任务通知类型，跳转url链接单独处理
	 */
	private static void wrapWeixinqyMessageUrl(WeixinqyMessageInfo messageInfo) {
		// Keeps the base up to '?' and drops appId and pCaption, then ends with ado=view. For
		// example, "h/x?appId=1&a=2&pCaption=z" becomes "h/x?a=2&ado=view".
		String msgUrl = messageInfo.getMsgUrl();
		// A URL with no '?' gets one, so the parameters are added as its query.
		if (msgUrl.indexOf('?') < 0) {
			msgUrl += "?";
		}
		int index = msgUrl.indexOf('?');
		String msgUrlBase = msgUrl.substring(0, index + 1);
		String msgUrlQuery = msgUrl.substring(index + 1);
		String[] msgUrlParts = msgUrlQuery.split("&");
		StringBuilder sb = new StringBuilder(msgUrlBase);
		for (String up : msgUrlParts) {
			// The test is a substring match, so a parameter such as "xappId=5" is dropped too.
			if (up.contains("appId=") || up.contains("pCaption=")) {
				// 去掉appId、pCaption参数，加上ado=view
				continue;
			}
			sb.append(up).append("&");
		}
		// Each kept parameter already ends with '&', so ado=view always closes the query.
		sb.append("ado=view");
		messageInfo.setMsgUrl(sb.toString());
	}

	/**
	 * 更新卡片状态（更新、更换卡片状态按钮 ）
	 */
	public static Map<String, Object> dealMessage(WeixinqyMessageInfo messageInfo) {
		logger.debug("WeixinqyPublicHandler--sendMessage--消息卡片状态更新" + messageInfo.toString());
		MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("kingdee_sky");
		if (weixinCacheInfo == null) {
			return MessageUtils.wrapResult(
					ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。", "WeixinqyHandler_0", "bos-mservice-message"));
		}
		Map<String, Object> rs = new HashMap<>();

		try {
			String accessToken = getAccessToken(weixinCacheInfo);
			if (accessToken == null) {
				return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
			}

			String clickedKey;
			if (TODO.equals(messageInfo.getMsgType())) {
				clickedKey = "handledBtn";
			} else {
				clickedKey = "readBtn";
			}
			JSONObject msgResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);
			if (!msgResult.getBooleanValue("success")) {
				return MessageUtils.wrapResult(
						String.format(
								ResManager.loadKDString("推送企业微信消息-更新状态失败：“%1$s”，“%2$s”。", "WeixinqyPublicHandler_1",
										"bos-mservice-message"),
								msgResult.get("errorCode"), msgResult.getString("message")));
			}

			logger.debug("dealMessage-- 企微任务卡片更新成功");
			rs = MessageUtils.wrapResult("success");
			rs.put("msgid", messageInfo.getMsgId());
		} catch (Exception e) {
			rs = MessageUtils.wrapResult(e.getMessage());
		}
		return rs;
	}

	private static String getDomain() {
		String domain = DOMAIN;
		try {
			// An entry in the wf_confcenter table overrides the configured default domain.
			QFilter qs = new QFilter("key", "=", "msg.kingdee_sky.domain");
			DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value",
					new QFilter[] { qs });
			if (ret != null) {
				domain = ret.getString("value");
			}
		} catch (Exception e) {
			// If the lookup fails, the default domain is kept.
			logger.warn("msg.kingdee_sky.domain has exception:"
					+ kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}
		return domain;
	}

	private static String getAccessToken(MsgChannelInfo weixinCacheInfo) {
		String mobileAppConfig = weixinCacheInfo.getMobileappconfig();
		// Without a mobile app config there is no eid, accountId or secret to ask with, so no
		// token is fetched.
		if (!kd.bos.message.utils.MessageUtils.isNotEmpty(mobileAppConfig)) {
			return null;
		}
		// A cached token is reused; the cache is filled below with the lifetime the service
		// returns in expireIn.
		String wxqyPublicToken = MsgServiceCacheHelper.getWxqyPublicToken();
		if (kd.bos.message.utils.MessageUtils.isNotEmpty(wxqyPublicToken)) {
			return wxqyPublicToken;
		}
		JSONObject config = JSONObject.parseObject(mobileAppConfig);

		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/getAccessToken");
		// 接入云的id和secret
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());

		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");

		// ###########################取token和过期时间################################
		JSONObject body = new JSONObject();

		// The eid, accountId and secret come from the channel's mobile app config JSON.
		body.put("eid", config.getString("eid"));// 企业微信企业ID
		body.put("entryRole", 1);// 默认写死1
		body.put("accountId", config.getString("accountId"));// 第三方企业微信应用ID
		body.put("secret", config.getString("secret"));// 第三方企业微信应用密钥
		body.put("erpRole", 1);// 默认写死1
		// Milliseconds since the epoch.
		body.put("timestamp", System.currentTimeMillis());

		JSONObject msgResult = new JSONObject();
		try {
			String result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			logger.debug(String.format("wxqyPublic gettoken [%s]", result));
			msgResult = JSONObject.parseObject(result);
			if (!msgResult.getBooleanValue("success")) {
				logger.debug(String.format("wxqyPublic gettoken is error [%s], [%s]", msgResult.get("errorCode"),
						msgResult.getString("message")));
				return null;
			}

			// A success reply with no data object gives no token.
			JSONObject data = msgResult.getJSONObject("data");
			if (data == null) {
				return null;
			}
			String accessToken = data.getString("accessToken");
			Integer expireIn = data.getInteger("expireIn");
			// The token is cached only after a successful reply with data.
			MsgServiceCacheHelper.putWxqyPublicTokenCache(accessToken, expireIn);
			return accessToken;
		} catch (Exception e) {
			logger.warn(String.format("wxqyPublic gettoken is error [%s]",
					kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
			return null;
		}

	}

	private static JSONObject pushMessage(WeixinqyMessageInfo messageInfo, String accessToken,
			MsgChannelInfo weixinCacheInfo) {
		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/sendNoticeMessage");
		// 接入云的id和secret
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());

		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("Authorization", "Bearer " + accessToken);

		JSONObject messageBody = wrapMessageBodyJson(messageInfo, weixinCacheInfo);

		JSONObject msgResult = new JSONObject();
		try {
			String result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
			msgResult = JSONObject.parseObject(result);
		} catch (Exception e) {
			logger.warn("pushMessage--take exception by user weixin sendMessage api, msg:"
					+ kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}

		return msgResult;
	}

	private static JSONObject updateMessage(WeixinqyMessageInfo messageInfo, String accessToken,
			MsgChannelInfo weixinCacheInfo, String clickedKey) {
		logger.debug("update taskcard start ,type is " + messageInfo.getMsgType());
		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/updateNoticeMessage");
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());

		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();

		// bizId uses the same rule as wrapMessageBodyJson, so the update reaches the card that was
		// sent. For example, msgId "100" with uid "u1" gives "100u1"; without a uid, the userIds
		// are appended instead.
		if (messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {

			body.put("bizId", messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
		} else {
			body.put("bizId", messageInfo.getMsgId() + messageInfo.getUserIds());
		}
		body.put("appId", weixinCacheInfo.getAgentid());
		// Status 3 and option msgType 5 are fixed for every card update; only cardButton changes.
		body.put("status", 3);
		body.put("toUser", messageInfo.getUserIds());
		body.put("timestamp", System.currentTimeMillis());
		body.put("nonce", RandomStringUtils.randomAlphanumeric(32));

		JSONObject details = new JSONObject();
		details.put("cardButton", clickedKey);

		JSONObject option = new JSONObject();
		option.put("msgType", 5);// 更新卡片消息类型
		option.put("details", details);

		body.put("option", option);

		JSONObject msgResult = new JSONObject();
		try {
			// The first response is discarded; only the reply to the second request, sent with a
			// new timestamp and nonce, is parsed and returned.
			String result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			// 以新的时间戳和随机串再发送一次更新请求
			body.put("timestamp", System.currentTimeMillis());
			body.put("nonce", RandomStringUtils.randomAlphanumeric(32));
			result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			logger.debug("updateMessage-- update two");
			msgResult = JSONObject.parseObject(result);
		} catch (Exception e) {
			logger.warn(
					"updateMessage taskcard is wrong, error info is: " + kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}

		return msgResult;
	}

	/**
	 * 任务卡片按钮
	 */
	private static JSONArray buildTaskCardBody(String type) {
		// For each type the first button is the initial state and the second is the clicked state,
		// matching the keys sendMessage and dealMessage pass to updateMessage.
		JSONArray btns = new JSONArray();
		if (TODO.equals(type)) {
			JSONObject todo = new JSONObject();
			todo.put(BTN_KEY, "todoBtn");
			todo.put(BTN_NAME,
					ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));
			todo.put(BTN_REPLACENAME,
					ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));
			JSONObject handled = new JSONObject();
			handled.put(BTN_KEY, "handledBtn");
			handled.put(BTN_NAME,
					ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));
			handled.put(BTN_REPLACENAME,
					ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));
			btns.add(todo);
			btns.add(handled);
		} else {
			JSONObject unread = new JSONObject();
			unread.put(BTN_KEY, "unreadBtn");
			unread.put(BTN_NAME,
					ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));
			unread.put(BTN_REPLACENAME,
					ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));
			JSONObject read = new JSONObject();
			read.put(BTN_KEY, "readBtn");
			read.put(BTN_NAME,
					ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));
			read.put(BTN_REPLACENAME,
					ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));
			btns.add(unread);
			btns.add(read);
		}
		return btns;
	}

	private static JSONObject wrapMessageBodyJson(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
		// sendMessage returns before this point when the channel is null, so that branch is not
		// reached from it.
		if (weixinCacheInfo == null) {
			return null;
		}

		JSONObject body = new JSONObject();

		body.put("appId", weixinCacheInfo.getAgentid());
		// Each body gets a new 32-character alphanumeric nonce and the current time.
		body.put("nonce", RandomStringUtils.randomAlphanumeric(32));
		body.put("timestamp", System.currentTimeMillis());
		body.put("option", new JSONObject());
		body.put("toUser", messageInfo.getUserIds());

		JSONObject textBody = new JSONObject();

		if (messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {
			textBody.put("bizId", messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
		} else {
			textBody.put("bizId", messageInfo.getMsgId() + messageInfo.getUserIds());
		}
		textBody.put("content", messageInfo.getContent());
		textBody.put("title", messageInfo.getTitle());

		if (messageInfo.isLinkMsg()) {
			// Link messages are sent as cards (msgType 5) carrying two state buttons and a link.
			textBody.put("msgType", 5);

			JSONArray btnBody = buildTaskCardBody(messageInfo.getMsgType());
			JSONObject option = new JSONObject();
			option.put("cardButton", btnBody);
			textBody.put("option", option);

			JSONObject link = new JSONObject();
			// query holds the URL minus the domain; parameter holds the whole rewritten URL in
			// Base64, encoded from the platform's default charset by getBytes().
			link.put("query", getUrlPartBody(messageInfo));
			link.put("parameter", Base64.getEncoder().encodeToString(messageInfo.getMsgUrl().getBytes()));
			link.put("islink", true);
			textBody.put("link", link);
		} else {
			// Messages without a link go as plain text with no buttons or link.
			textBody.put("msgType", 1); // 普通文本msgType=1
			textBody.put("option", null);
			textBody.put("link", null);
		}

		body.put("content", textBody);

		logger.info("updateMessage-- messageinfo is :" + body.toJSONString());
		return body;
	}

	private static String getCloudClientId() {
		// The clientId system property wins; if it is empty, a fixed default is used.
		String cloudId = System.getProperty("clientId");// 应用id
		if (StringUtils.isEmpty(cloudId)) {
			cloudId = "<CLIENT_ID>";
		}
		return cloudId;
	}

	private static String getClientSecret() {
		String clientSecret = System.getProperty("clientSecret");// 应用密钥
		// The property holds an encoded secret, so it is decoded first; if it is absent or decodes
		// to empty, the "client_param" default value is used.
		if (StringUtils.isNotEmpty(clientSecret)) {
			clientSecret = Encrypters.decode(clientSecret);
		}
		if (StringUtils.isEmpty(clientSecret)) {
			clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
		}
		return clientSecret;
	}

	private static String getUrlPartBody(WeixinqyMessageInfo messageInfo) {
		String url = messageInfo.getMsgUrl();
		String domain = UrlService.getDomainContextUrl();
		Map<String, Object> params = messageInfo.getParams();
		// A "domain" entry in the params overrides the platform's context URL.
		if (params != null && params.containsKey("domain")) {
			domain = (String) params.get("domain");
		}
		return url.substring(domain.length() + 1, url.length());
	}
}
