/*
 * Returns a DingTalk or weixinqy access token for an app. The token is served from the shared
 * MESSAGE_SERVICE distributed cache, and a fresh one is fetched only when the cached value is
 * blank. DingTalk tokens come through the SDK gettoken call; weixinqy tokens come from an HTTP GET
 * on cgi-bin/gettoken under the channel's domain. Both fetches return JSON whose errcode decides
 * whether the token is cached. Cache keys are scoped by the current request's account id, so one
 * app key under different accounts gets separate entries.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.taobao.api.ApiException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

public class AccessTokenUtils {
	private static Log logger = LogFactory.getLog(AccessTokenUtils.class);
	private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";
	private static final int REDISTIMEOUT = 1800;
	private static DistributeSessionlessCache messageCache = null;
	private static final String DINGACCESSTOKEN = "dingAccessToken";
	private static final String WEIXINACCESSTOKEN = "weixinqyAccessToken";
	private static final String DINGDING = "dingding";
	private static final String WEIXINQY = "weixinqy";
	private static final String ERRORCODE = "errcode";
	private static final String ERRORMSG = "errmsg";

	/**
	 * The cache handle is created lazily on first use and then reused by every caller of this
	 * class.
	 */
	private static DistributeSessionlessCache getDisCache() {
		if (messageCache == null) {
			messageCache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache("MESSAGE_SERVICE", new DistributeCacheHAPolicy());
		}
		return messageCache;
	}

	/**
	 * Any type other than "dingding" is treated as weixinqy, both for the cache sign and for the
	 * fetch. Example: account "A", appKey "k" and type "dingding" give the key
	 * "A.msg.k.dingAccessToken".
	 */
	public static String getDinddingAccessToken(String type, String appKey, String appSecret, String corpId) {
		String cacheSign = DINGDING.equals(type) ? DINGACCESSTOKEN : WEIXINACCESSTOKEN;
		String cacheKey = getWholeKey(appKey, cacheSign);
		String accessToken = (String) getDisCache().get(cacheKey);
		if (StringUtils.isBlank(accessToken)) {
			accessToken = updateAccessTokenInCache(type, appKey, appSecret, corpId, cacheKey);
		}
		return accessToken;
	}

	private static String updateAccessTokenInCache(String type, String appKey, String appSecret, String corpId,
			String cacheKey) {
		JSONObject tokenResult = null;
		if (DINGDING.equals(type)) {
			tokenResult = getDingdingAccessToken(appKey, appSecret);
		} else {
			tokenResult = getWeixinqyAccessToekn(corpId, appSecret);
		}
		// Failures from either fetcher carry errcode "101" as a string, which getInteger converts
		// to 101, so they also land here. Returning "" without caching means the next call retries
		// the fetch.
		if (tokenResult.getInteger("errcode") != 0) {
			logger.info("AccessTokenUtils--获取token失败：" + tokenResult.getString("errmsg"));
			return "";
		}
		String accessToken = tokenResult.getString("access_token");
		// The token is stored with the REDISTIMEOUT value of 1800 passed to the cache; once it
		// expires, the blank check triggers a refetch.
		getDisCache().put(cacheKey, accessToken, REDISTIMEOUT);
		return accessToken;
	}

	public static JSONObject getDingdingAccessToken(String appKey, String appSecret) {
		OapiGettokenRequest request = new OapiGettokenRequest();
		request.setAppkey(appKey);
		request.setAppsecret(appSecret);
		request.setHttpMethod("GET");
		OapiGettokenResponse response = null;
		JSONObject tokenResult = new JSONObject();
		try {
			String ddDomain = MessageServiceProperties.getDdDomain();
			String url = RevProxyUtil.addSlash(ddDomain) + "gettoken";

			DefaultDingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
			response = client.execute(request);
			tokenResult = JSONObject.parseObject(response.getBody());
		} catch (ApiException e) {
			String message = e.getMessage();
			// An SDK error whose text mentions both appkey and appsecret is logged and returned
			// with an empty message instead of its text.
			if ((message.contains("appkey")) && (message.contains("appsecret")))
				message = "";
			logger.info("AccessTokenUtils--调用接口获取accessToken抛出异常， msg:" + message);
			tokenResult.put("errcode", "101");
			tokenResult.put("errmsg", message);
		}
		return tokenResult;
	}

	/**
	 * Falls back to the configured weixinqy domain when the channel info or its config is empty,
	 * or when the config JSON fails to parse. A non-blank privateDomain overrides it and gets a
	 * trailing slash when it lacks one.
	 */
	public static String getWeiXinQyDomain(MsgChannelInfo weixinCacheInfo) {
		String domain = WorkflowNetworkConfigProperties.getWeixinqyDomain();
		try {
			if ((weixinCacheInfo == null)
					|| (kd.bos.message.utils.MessageUtils.isEmpty(weixinCacheInfo.getConfig()))) {
				return domain;
			}
			JSONObject jsonConfig = JSONObject.parseObject(weixinCacheInfo.getConfig());
			String privateDomain = jsonConfig.getString("privateDomain");
			if (StringUtils.isNotBlank(privateDomain)) {
				domain = privateDomain;
				if (!domain.trim().endsWith("/")) {
					domain = domain + "/";
				}
			}
		} catch (Exception e) {
			logger.info("setWeiXinQyDomain is error,errorinfo is :" + e.getMessage());
		}
		return domain;
	}

	private static JSONObject getWeixinqyAccessToekn(String corpId, String appSecret) {
		StringBuilder url = new StringBuilder();
		MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("weixinqy");
		String domain = getWeiXinQyDomain(weixinCacheInfo);
		logger.info("getWeixinqyAccessToken domain:" + domain);
		// The domain must end in "/" for the path to join correctly; corpId and appSecret are
		// appended as given, without URL encoding.
		url.append(domain).append("cgi-bin/gettoken?corpid=");
		url.append(corpId);
		url.append("&corpsecret=");
		url.append(appSecret);
		JSONObject tokenResult = new JSONObject();
		String result = "";
		try {
			result = HttpClientUtils.get(url.toString());
			tokenResult = JSONObject.parseObject(result);
		} catch (Exception e) {
			logger.info("AccessTokenUtils--调用接口获取accessToken抛出异常， msg:" + e.getMessage());
			tokenResult.put("errcode", "101");
			tokenResult.put("errmsg", e.getMessage());
		}
		return tokenResult;
	}

	private static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append(".msg.");
		return strAppend(sb.toString(), ".", args);
	}

	/**
	 * Joins pref with each arg followed by split, then drops the last character, which is the
	 * trailing split when args exist. With no args it removes pref's own final character instead,
	 * so "A.msg." becomes "A.msg".
	 */
	private static String strAppend(String pref, String split, String[] args) {
		StringBuilder sb = new StringBuilder(pref);
		if ((args != null) && (args.length > 0)) {
			for (String arg : args) {
				sb.append(arg).append(split);
			}
		}
		return sb.substring(0, sb.length() - 1);
	}
}
