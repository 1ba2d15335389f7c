/*
 * Sends SMS through configured message channels and, on the cloud-platform path, stores one record
 * per accepted recipient so later checks can match it. The older entry point looks up a channel
 * and sends WeiGouTong channels through a form post and cloud-platform channels through a JSON
 * post. It rejects any other provider, and it rejects standard channels that still point at an old
 * API URL. The newer entry point passes Aliyun channels to AliyunMessageHandler. Cloud-platform
 * numbers are grouped by country code and posted once per group, each post signed with a SHA-256
 * nonce. WeiGouTong responses have their numbers masked before logging and are parsed for an
 * overall status and a result code for each number.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.utils.NewSMSProvider;
import kd.bos.message.utils.SMSProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.HttpClientUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 手机消息工具类，目前只提供短信消息发送方法，后续添加其他手机消息方法 <br>
 * Phone message tool class, which only provides SMS message sending method, and then add other
 * mobile phone message methods.
 */
public class MessageHandler {
	private static final Log logger = LogFactory.getLog(MessageHandler.class);
	@Deprecated
	public static final String CLIENT_ID = "client_id";
	@Deprecated
	public static final String CLIENT_SECRET = "client_secret";
	/**
	 * Header names that carry the channel's client id and secret on every cloud-platform post.
	 */
	public static final String HEADER_CLIENT_ID = "X-Api-ClientID";
	public static final String HEADER_CLIENT_SECRET = "X-Api-ClientSecret";
	/**
	 * Used as the query parameter for the number list, and also as the key read from each response
	 * entry when saving records.
	 */
	public static final String PHONE = "phone";
	public static final String USERID_AND_PHONE = "useridAndPhone";
	public static final String SMSCODE = "smscode";
	private static final String PARAM_CONTENT = "content";
	public static final String SIGNATURE = "signature";
	public static final String COUNTRY_CODE = "country_code";

	/**
	 * Connect timeout of 5 s and read timeout of 10 s, passed to both HTTP calls in this class.
	 */
	private static final int CONNECTIONTIMEOUT = 5 * 1000;
	private static final int READTIMEOUT = 10 * 1000;
	private static final String DEFAULTSMSCODE = "10725";
	public static final String SMSID = "smsid";
	/**
	 * Response field checked by saveSmsIdRecord; only the value 0 leads to a saved record, at both
	 * the top level and in each detail entry.
	 */
	private static final String ERRORCODE = "errcode";
	private static final String TIMESTAMP = "timestamp";
	/**
	 * A channel whose service class equals this name, ignoring case, and whose URL matches one of
	 * the two old APIs is refused before any request.
	 */
	public static final String SMSSTANDERSERVICE = "kd.bos.workflow.engine.msg.handler.SMSServiceHandler";

	/**
	 * Both URLs are read once, when the class loads; the channel URL is trimmed before it is
	 * compared with them.
	 */
	private static final String OLDVERSIONAPI1 = WorkflowNetworkConfigProperties.getSmsOldVersionApi1();
	private static final String OLDVERSIONAPI2 = WorkflowNetworkConfigProperties.getSmsOldVersionApi2();

	// WeiGouTong SMS param
	private static final String PARAM_ACTION = "action";
	/**
	 * Form field names for the WeiGouTong post; "rt" is set to "json", and the reply is then
	 * parsed as JSON.
	 */
	private static final String SEND = "send";
	private static final String PARAM_ACCOUNT = "account";
	private static final String PARAM_EXTNO = "extno";
	private static final String PARAM_RT = "rt";
	private static final String JSON_STR = "json";
	private static final String PARAM_MOBILE = "mobile";

	/**
	 * Accept and Content-Type headers shared by both providers' posts.
	 */
	private static final String ACCEPT = "Accept";
	private static final String ACCEPT_VAL = "application/json;charset=UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_VAL = "application/json;charset=UTF-8";

	/**
	 * 微购通短信推送状态
	 */
	private static final String STATUS = "status";
	/**
	 * Result code for each number in a WeiGouTong reply: 0 counts as sent, and 15 and 17 map to
	 * specific failure messages.
	 */
	private static final String RESULT = "result";

	/**
	 * 短信推送接口，旧版发送短信接口 （注意：该使用已经废弃。如需要保持旧版流程应用可以继续使用。 新版发送短信接口请使用：sendNewShortMessage） <br/>
	 * sms push interface, the old edition of sending sms interface (Note: the use of there have
	 * been abandoned. If you need to maintain the old edition process application, you can
	 * continue to use. The new version of sending sms interface is: sendNewShortMessage)
	 */
	@SdkDeprecated
	public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo) {
		// A null param later counts as "save the send record", so callers of this overload always
		// get records saved on success.
		return sendShortMessage(shortMessageInfo, null);
	}

	@SdkDeprecated
	public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo, Map<String, Object> param) {
		// A null notifyType selects the "sms" channel.
		return sendShortMessage(shortMessageInfo, param, null);
	}

	/**
	 * 短信推送接口，旧版发送短信接口 （注意：该使用已经废弃。如需要保持旧版流程应用可以继续使用。 新版发送短信接口请使用：sendNewShortMessage） <br/>
	 * sms push interface, the old edition of sending sms interface (Note: the use of there have
	 * been abandoned. If you need to maintain the old edition process application can continue to
	 * use. The new version of sending sms interface is: sendNewShortMessage)
	 */
	@SdkDeprecated
	public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo, Map<String, Object> param,
			String notifyType) {
		logger.debug("sendShortMessage--into messageHandler begine start"); // $NON-NLS$
		MsgChannelInfo msgChannelInfo;
		// A blank notifyType falls back to the "sms" channel key; any other value is used as the
		// cache key unchanged.
		if (StringUtils.isEmpty(notifyType)) {
			msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
		} else {
			msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
		}
		// With no channel nothing is sent, and the caller gets a wrapped localized error.
		if (msgChannelInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送短信，请前往“公共设置>消息设置”配置。", "MessageHandler_0", "bos-mservice-message")); // $NON-NLS$
		}
		String smsProvider = msgChannelInfo.getSmsProvider();
		// WeiGouTong is checked first; a provider that is neither WeiGouTong nor the cloud
		// platform gets a fixed English error.
		if (SMSProvider.isWeiGouTong(smsProvider)) {
			return sendWeiGouTongShortMessage(msgChannelInfo, shortMessageInfo, param);
		}
		if (!SMSProvider.isCloudPlat(smsProvider)) {
			return MessageUtils
					.wrapResult("It doesn't support analyzing the current service provider, and only supports \"WeiGouTong SMS Platform\" SMS service provider, please reconfigure it.");// $NON-NLS$
		}
		String smsapiurl = msgChannelInfo.getSmsapiurl();
		String serviceClass = msgChannelInfo.getServiceclass();
		// All four conditions must hold to refuse; a blank service class or a blank URL lets the
		// send go ahead.
		if (StringUtils.isNotBlank(serviceClass) && SMSSTANDERSERVICE.equalsIgnoreCase(serviceClass.trim())
				&& StringUtils.isNotBlank(smsapiurl)
				&& (smsapiurl.trim().equals(OLDVERSIONAPI1) || smsapiurl.trim().equals(OLDVERSIONAPI2))) {
			return MessageUtils.wrapResult(ResManager.loadKDString("标准短信渠道，需要升级新版短信接口，请检查短信配置。", "MessageHandler_1", "bos-mservice-message")); // $NON-NLS$
		}
		try {
			// Headers are built once and reused for every country-group post in the loop.
			Map<String, String> header = new HashMap<>();
			header.put(ACCEPT, ACCEPT_VAL);
			header.put(CONTENT_TYPE, CONTENT_TYPE_VAL);
			String clientId = msgChannelInfo.getClientid();
			header.put(HEADER_CLIENT_ID, clientId);
			String clientSecret =  msgChannelInfo.getClientsecret();// $NON-NLS$
			header.put(HEADER_CLIENT_SECRET, clientSecret);
			
			// Holds the API URL with smscode and the optional signature; country_code and phone
			// are appended separately for each group.
			String urlPart = getPostUrlPart(shortMessageInfo, msgChannelInfo);
			// Phones map to country code -> "p1;p2". For example, "852-12345678" and "13812345678"
			// give two posts, one for 852 and one for 86.
			JSONObject phones = getPhones(shortMessageInfo.getCountryCode(), shortMessageInfo.getPhone());
			Iterator<String> countryCodes = phones.keySet().iterator();
			JSONArray content = new JSONArray();
			content.add(shortMessageInfo.getMessage());
			JSONObject messageBody = new JSONObject();
			// Sorted by key so getNonce hashes the values in a fixed order; its entries are copied
			// into messageBody, which is the payload actually sent.
			SortedMap<String, Object> bodyData = getPostBody();
			Set<Map.Entry<String, Object>> entries = bodyData.entrySet();
			for (Map.Entry<String, Object> entry : entries) {
				messageBody.put(entry.getKey(), entry.getValue());
			}
			messageBody.put(PARAM_CONTENT, content);
			while (countryCodes.hasNext()) {
				String countryCode = countryCodes.next();
				// A group whose joined numbers are blank is skipped without a request.
				if (StringUtils.isBlank(phones.getString(countryCode))) {
					continue;
				}
				// The ';'-joined numbers are URL-encoded, so "138;139" travels as "138%3B139".
				String allPhone = URLEncoder.encode(phones.getString(countryCode), StandardCharsets.UTF_8.name());
				StringBuilder fullUrl = new StringBuilder(urlPart);
				fullUrl.append("&").append(COUNTRY_CODE).append("=").append(countryCode);
				fullUrl.append("&").append(PHONE).append("=").append(allPhone);

				// A fresh timestamp in seconds goes into both maps before hashing, so the nonce
				// matches the timestamp in the body of this post.
				Long currentTime = System.currentTimeMillis() / 1000;
				bodyData.put(TIMESTAMP, currentTime);
				messageBody.put(TIMESTAMP, currentTime);
				messageBody.put("nonce", getNonce(bodyData));
				logger.debug("sms everything is ready, go !!!");// $NON-NLS$
				String result = HttpClientUtils.postjson(fullUrl.toString(), header, messageBody.toJSONString(),
						CONNECTIONTIMEOUT, READTIMEOUT);
				// An empty reply ends the method with an error, even though groups earlier in the
				// loop may already have been sent.
				if (StringUtils.isEmpty(result)) {
					return MessageUtils.wrapResult(ResManager.loadKDString("短信渠道配置错误，请至“消息渠道”检查。", "MessageHandler_2", "bos-mservice-message"));// $NON-NLS$
				}
				try {
					// Because && binds tighter than ||, the record is saved when param is null or
					// empty, or when isSmsVerificationCode is true and the result is non-blank.
					if (param == null || param.isEmpty() || (Boolean) param.get("isSmsVerificationCode")
							&& StringUtils.isNotBlank(result)) {
						// 保存短信结果，用于校验
						saveSmsIdRecord(shortMessageInfo, JSON.parseObject(result));
					}
				} catch (Exception e) {
					// A parse or save failure is only logged; the loop goes on and the send still
					// reports success.
					logger.warn("sms response saveSmsIdRecord is error: " + e.getMessage());// $NON-NLS$
				}
			}
		} catch (Exception e) {
			// Any other exception, from encoding or HTTP for example, ends the send and returns
			// the exception message.
			logger.warn(String.format("push sms iserror [%s]",
					kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));// $NON-NLS$
			return MessageUtils.wrapResult(e.getMessage());
		}
		// Success is reported once every group has been posted; the errcode inside each reply is
		// not checked here.
		return MessageUtils.wrapResult("success");
	}

	/**
	 * 短信推送接口，新版发送短信接口 <br>
	 * sms push interface, new edition of sending sms interface
	 */
	public static Map<String, Object> sendNewShortMessage(ShortMessageInfo shortMessageInfo,
			Map<String, Object> param, String notifyType) {
		// A blank notifyType uses the "newsms" channel; only Aliyun providers are handled, and any
		// other provider returns an empty map without sending.
		logger.debug("sendNewShortMessage--into messageHandler begine start");// $NON-NLS$
		MsgChannelInfo msgChannelInfo;
		if (StringUtils.isEmpty(notifyType)) {
			msgChannelInfo = MsgServiceCache.getMsgChannel("newsms");
		} else {
			msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
		}
		if (msgChannelInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送短信，请前往“公共设置>消息设置”配置。", "MessageHandler_0", "bos-mservice-message")); // $NON-NLS$
		}
		String newSmsProvider = msgChannelInfo.getNewSmsProvider();
		if (NewSMSProvider.isAliyun(newSmsProvider)) {
			return AliyunMessageHandler.sendAliyunShortMessage(msgChannelInfo, shortMessageInfo, param);
		}
		return new HashMap<>();
	}

	/**
	 * Sends every number in one form post, joined by commas after MessageUtils.wrapPhones, and
	 * uses the channel's WeiGouTong URL and credentials.
	 */
	private static Map<String, Object> sendWeiGouTongShortMessage(MsgChannelInfo msgChannelInfo,
			ShortMessageInfo shortMessageInfo, Map<String, Object> param) {
		logger.debug("sendWeiGouTongShortMessage--into messageHandler begine start");// $NON-NLS$
		Map<String, String> header = ImmutableMap.of(ACCEPT, ACCEPT_VAL, CONTENT_TYPE, CONTENT_TYPE_VAL);
		try {
			List<String> phoneList = shortMessageInfo.getPhone();
			String phones = String.join(",", MessageUtils.wrapPhones(phoneList));
			Map<String, Object> body = getWeiGouTongPostBody(msgChannelInfo, phones, shortMessageInfo.getMessage());
			logger.debug("weiGouTong sms everything is ready, go !!!");// $NON-NLS$
			String urlPart = msgChannelInfo.getWeiGouTongSmsApiUrl();
			String result = HttpClientUtils.post(urlPart, header, body, CONNECTIONTIMEOUT, READTIMEOUT);
			// 手机号脱敏后再打印结果
			result = hideResultPhones(result);
			logger.info("weiGouTong sms result : " + result);// $NON-NLS$
			if (StringUtils.isBlank(result)) {
				return MessageUtils.wrapResult("Http response empty");// $NON-NLS$
			}
			// Only a reply that parseResult accepts returns "success"; any other reply is turned
			// into a message by parseExpResult.
			boolean pushSuccess = parseResult(result);
			if (!pushSuccess) {
				return parseExpResult(result);
			}
		} catch (Exception e) {
			logger.warn(MessageFormat.format("push weiGouTong sms is error [{0}]",// $NON-NLS$
					kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
			return MessageUtils.wrapResult(e.getMessage());
		}
		return MessageUtils.wrapResult("success");
	}

	/**
	 * Groups numbers by country code into code -> "p1;p2". Without a countryCode, "852-12345678"
	 * goes under "852", "86-138-1234-5678" under "86" as "13812345678", and "13812345678" under
	 * "86". With a countryCode, every number goes under it unchanged, dashes included.
	 */
	private static JSONObject getPhones(String countryCode, List<String> phoneList) {
		JSONObject phones = new JSONObject();
		if (StringUtils.isBlank(countryCode)) {
			// 没有指定国家区号，取字段值里面的
			for (String phoneNumber : phoneList) {
				if (phoneNumber.contains("-")) {
					String[] p = phoneNumber.split("-", 2);
					wrapPhones(phones, p[0], p[1].replace("-", ""));
				} else {
					wrapPhones(phones, "86", phoneNumber);
				}
			}
		} else {
			for (String phoneNumber : phoneList) {
				wrapPhones(phones, countryCode, phoneNumber);
			}
		}
		return phones;
	}

	/**
	 * Appends to the existing group with ';'. For example, "86" holding "138…" plus "139…" becomes
	 * "138…;139…"; duplicate numbers are kept.
	 */
	private static void wrapPhones(JSONObject phones, String countryCode, String phoneNumber) {
		if (phones.containsKey(countryCode)) {
			String pn = phones.getString(countryCode) + ";" + phoneNumber;
			phones.put(countryCode, pn);
		} else {
			phones.put(countryCode, phoneNumber);
		}
	}

	/**
	 * Nothing is saved unless the top-level errcode is 0. With a "detail" array, each entry whose
	 * errcode is 0 gives one record; without it, the top-level smsid and phone give one record.
	 * All records are saved in one batch call.
	 */
	private static void saveSmsIdRecord(ShortMessageInfo shortMessageInfo, JSONObject pushSmsResult) {
		if (0 != pushSmsResult.getInteger(ERRORCODE)) {
			return;
		}
		List<DynamicObject> objList = null;
		if (pushSmsResult.get("detail") != null) {// $NON-NLS$
			logger.debug("sms pushSmsResult detail is not empty");// $NON-NLS$
			// 批量发送短信
			JSONArray details = pushSmsResult.getJSONArray("detail");// $NON-NLS$
			objList = new ArrayList<>(details.size());
			for (int i = 0; i < details.size(); i++) {
				JSONObject detailData = details.getJSONObject(i);
				if (0 == detailData.getInteger(ERRORCODE)) {
					logger.debug("sms pushSmsResult detail packageAndSaveSmsInfo");// $NON-NLS$
					Long smsId = detailData.getLong(SMSID);
					String phone = detailData.getString(PHONE);
					DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
					objList.add(object);
				}
			}
		} else {
			// 单条发送短信
			logger.debug("sms pushSmsResult detail is empty");// $NON-NLS$
			Long smsId = pushSmsResult.getLong(SMSID);
			String phone = pushSmsResult.getString(PHONE);
			if (StringUtils.isNotBlank(smsId)) {
				logger.debug("sms pushSmsResult one packageAndSaveSmsInfo");// $NON-NLS$
				objList = new ArrayList<>(1);
				DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
				objList.add(object);
			}
		}
		logger.debug("sms pushSmsResult save objList");// $NON-NLS$
		if ((objList != null) && (!objList.isEmpty())) {
			SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Builds a wf_smsinfo object but does not save it; saveSmsIdRecord saves the collected objects
	 * together.
	 */
	private static DynamicObject packageAndSaveSmsInfo(ShortMessageInfo shortMessageInfo, Long smsid, String phone) {
		DynamicObject smsInfoObj = BusinessDataServiceHelper.newDynamicObject("wf_smsinfo");// $NON-NLS$
		Date currentDate = TimeServiceHelper.now();
		smsInfoObj.set("smsid", smsid);// $NON-NLS$
		smsInfoObj.set("retryNumber", 0);// $NON-NLS$
		smsInfoObj.set("createdate", currentDate);// $NON-NLS$
		smsInfoObj.set("modifydate", currentDate);// $NON-NLS$
		smsInfoObj.set("entitynumber", shortMessageInfo.getEntityNumber());// $NON-NLS$
		smsInfoObj.set("bizdataid", shortMessageInfo.getBizDataId());// $NON-NLS$
		smsInfoObj.set("tag", shortMessageInfo.getTag());// $NON-NLS$
		Map<String, Object> useridAndPhone = shortMessageInfo.getUseridAndPhone();
		// userId is looked up by the phone string returned in the reply, so it is set only when
		// that string matches a key in useridAndPhone exactly.
		if (!useridAndPhone.isEmpty() && StringUtils.isNotBlank(phone)) {
			smsInfoObj.set("userId", useridAndPhone.get(phone));// $NON-NLS$
		}
		String content = shortMessageInfo.getMessage();
		// Content longer than 1900 characters is cut to its first 1899; a 2000-character message
		// is stored as 1899 characters.
		if (StringUtils.isNotBlank(content) && content.length() > 1900) {
			// 短信最大支持1900字符，避免保存短信内容的时候溢出
			content = content.substring(0, 1899);
		}
		smsInfoObj.set(PARAM_CONTENT, content);// $NON-NLS$
		smsInfoObj.set("messageid", shortMessageInfo.getMessageId());// $NON-NLS$
		smsInfoObj.set("type", shortMessageInfo.getType());// $NON-NLS$
		smsInfoObj.set("state", 0);// $NON-NLS$
		return smsInfoObj;
	}

	/**
	 * Needs a RequestContext with tenant and account. In TreeMap order the keys are
	 * prod_inst_code, prod_line_code, prod_version, req_id and timestamp, and getNonce
	 * concatenates the values in that order.
	 */
	private static SortedMap<String, Object> getPostBody() {
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		String prodInstCode = productInfo.get("prodInstCode");
		String productVersion = getProductVersion();
		TenantInfo tenantInfo = RequestContext.get().getTenantInfo();
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());

		SortedMap<String, Object> bodyData = new TreeMap<>();
		bodyData.put(TIMESTAMP, System.currentTimeMillis() / 1000);
		// req_id joins tenant name and account number with '&', for example "tenantA&100".
		bodyData.put("req_id", tenantInfo.getName() + "&" + account.getAccountNumber());// $NON-NLS$
		bodyData.put("prod_inst_code", prodInstCode);// $NON-NLS$
		bodyData.put("prod_line_code", "C26");// $NON-NLS$
		bodyData.put("prod_version", productVersion);// $NON-NLS$
		return bodyData;
	}

	private static String getProductVersion() {
		String version = "";
		// 取 cosmic_bos 的版本号，四段版本号只保留前三段
		IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
		if (csVersion != null) {
			version = csVersion.getVersion();
		}
		if (StringUtils.isNotEmpty(version)) {
			String[] split = version.split("\\.");// $NON-NLS$
			if ((split != null) && (split.length == 4)) {
				version = String.join(".", Arrays.copyOf(split, split.length - 1));
			}
		}
		return version;
	}

	/**
	 * Concatenates the values in key order with no separators, appends a fixed suffix and returns
	 * the SHA-256 digest as 64 lowercase hex characters. If hashing throws, it logs the error and
	 * returns "".
	 */
	private static String getNonce(SortedMap<String, Object> params) {
		StringBuilder values = new StringBuilder();
		Set<Map.Entry<String, Object>> entrySet = params.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			values.append(entry.getValue());
		}
		String ststr = "ofk6jfgser446z3$%^4#@8";// $NON-NLS$
		values.append(ststr);
		String str = values.toString();
		String encodeNonce = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");// $NON-NLS$
			messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
			byte[] bytes = messageDigest.digest();
			StringBuilder stringBuilder = new StringBuilder();
			String temp = null;
			for (int i = 0; i < bytes.length; i++) {
				// The mask removes sign extension so a negative byte gives two hex digits, not
				// eight; a single digit such as "a" is padded to "0a".
				temp = Integer.toHexString(bytes[i] & 0xFF);
				if (temp.length() == 1) {
					stringBuilder.append("0");
				}
				stringBuilder.append(temp);
			}
			encodeNonce = stringBuilder.toString();
		} catch (Exception e) {
			logger.error(String.format("sendSms getNonce error [%s]",// $NON-NLS$
					kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
		}
		return encodeNonce;
	}

	/**
	 * Produces "apiurl?smscode=X" plus "&signature=Y" when a signature is found; both values are
	 * appended without encoding.
	 */
	private static String getPostUrlPart(ShortMessageInfo shortMessageInfo, MsgChannelInfo msgChannelInfo) {
		String signature = getSmsSignature(shortMessageInfo, msgChannelInfo);
		String smsCode = msgChannelInfo.getSmscode();
		StringBuilder url = new StringBuilder(msgChannelInfo.getSmsapiurl());
		url.append("?").append(SMSCODE).append("=").append(smsCode);
		if (StringUtils.isNotBlank(signature)) {
			url.append("&").append(SIGNATURE).append("=").append(signature);
		}
		return url.toString();
	}

	/**
	 * The Guava builder throws on a null value, so a missing WeiGouTong field fails here and the
	 * caller returns the exception message.
	 */
	private static Map<String, Object> getWeiGouTongPostBody(MsgChannelInfo msgChannelInfo, String allPhone,
			String encodeContent) {
		ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
		builder.put(PARAM_ACTION, SEND);
		builder.put(PARAM_ACCOUNT, msgChannelInfo.getWeiGouTongClientId());
		builder.put("password", msgChannelInfo.getWeiGouTongClientSecret());
		builder.put(PARAM_EXTNO, msgChannelInfo.getWeiGouTongExtNo());
		builder.put(PARAM_RT, JSON_STR);
		builder.put(PARAM_MOBILE, allPhone);
		builder.put(PARAM_CONTENT, encodeContent);
		return builder.build();
	}

	/**
	 * An explicit signature wins. Otherwise the channel's mobileappconfig JSON holds a "signature"
	 * map keyed by language, for example "zh_CN", and a missing entry gives "".
	 */
	private static String getSmsSignature(ShortMessageInfo shortMessageInfo, MsgChannelInfo msgChannelInfo) {
		String signature = shortMessageInfo.getSignature();
		// 未指定签名时，按当前语言取渠道配置中的签名
		if (StringUtils.isBlank(signature) && StringUtils.isNotBlank(msgChannelInfo.getMobileappconfig())) {
			JSONObject mobileAppConfig = JSON.parseObject(msgChannelInfo.getMobileappconfig());
			@SuppressWarnings("unchecked")
			Map<String, Object> signatureMap = SerializationUtils
					.fromJsonString(mobileAppConfig.getString(SIGNATURE), Map.class);
			Object st = signatureMap == null ? null : signatureMap.get(RequestContext.get().getLang().toString());
			signature = StringUtils.isNotBlank(st) ? st.toString() : "";
		}
		return signature;
	}
//	脱敏 结果 的手机号脱敏处理
	private static  String hideResultPhones(String result) {
		if (StringUtils.isEmpty(result)) {
			return result;
		}
		try {
			// 解析 JSON 响应
			JSONObject resultJson = JSON.parseObject(result);
			if (ObjectUtils.isEmpty(resultJson)) {
				return result;
			}
			String phoneList = resultJson.getString("list");
			if (StringUtils.isEmpty(phoneList)) {
				return result;
			}
			JSONArray phoneListArray = JSON.parseArray(phoneList);
			JSONArray maskPhoneListArray = new JSONArray();
			if (ObjectUtils.isEmpty(phoneListArray)) {
				return result;
			}
			for (int i = 0; i < phoneListArray.size(); i++) {
				JSONObject list = phoneListArray.getJSONObject(i);
				if (!ObjectUtils.isEmpty(list)) {
					String phone = list.getString(PARAM_MOBILE);
					//		脱敏处理
					String maskPhone = maskPhoneNumber(phone);
					list.put(PARAM_MOBILE,maskPhone);
					maskPhoneListArray.add(list);
				}
			}
			resultJson.put("list", maskPhoneListArray.toJSONString());
			return resultJson.toJSONString();

		} catch (Exception e) {
			// 解析失败，返回原结果
			logger.error(e);
			return result;
		}
	}
	// 带国家编码的掩码处理
	private static String maskPhoneNumber(String phone) {
		if (StringUtils.isEmpty(phone)) {
			return phone;
		}
		StringBuilder builder = new StringBuilder();
		if (phone.length() < 11) {
			// 异常情况 长度与理论不符合，原样返回
			return phone;
		}
		if (phone.length() == 11) {
			// 不带国家编码的情况 前三后四处理
			return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
		}
		// 带国家编码的情况 前三后四处理
		String countryCode = phone.substring(0, phone.length() - 11);
		String phoneNumber = phone.substring(phone.length() - 11);
		String maskedNumber = phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
		builder.append(countryCode).append(maskedNumber);
		return builder.toString();
	}

	/**
	 * True when the status is 0 and at least one number has result 0, so a single accepted number
	 * makes the whole batch count as sent.
	 */
	private static boolean parseResult(String result) {
		if (StringUtils.isEmpty(result)) {
			return false;
		}
		Tuple<Integer,JSONArray> commonRes = parseCommonResult(result);
		// A missing status comes back as null, which is not equal to 0 and so counts as failure.
		if (!Objects.equals(commonRes.item1, NumberUtils.INTEGER_ZERO)) {
			return false;
		}
		JSONArray phoneList = commonRes.item2;

		if (ObjectUtils.isEmpty(phoneList)) {
			return false;
		}
		for (int i = 0; i < phoneList.size(); i++) {
			JSONObject phoneInfo = phoneList.getJSONObject(i);
			if (!ObjectUtils.isEmpty(phoneInfo)) {
				Integer res = phoneInfo.getInteger(RESULT);
				if ( Objects.equals(res,NumberUtils.INTEGER_ZERO)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first entry with result 15 or 17 decides a localized message with code "400" and false.
	 * If no entry has either code, the raw reply is wrapped as it is.
	 */
	private static Map<String, Object> parseExpResult(String result) {
		// 失败正常的逻辑
		if (StringUtils.isEmpty(result)) {
			return MessageUtils.wrapResult(result);
		}
		Tuple<Integer,JSONArray> commonRes = parseCommonResult(result);
		JSONArray phoneList = commonRes.item2;
		if (phoneList == null) {
			return MessageUtils.wrapResult(result);
		}
		for (int i = 0; i < phoneList.size(); i++) {
			JSONObject phoneInfo = phoneList.getJSONObject(i);
			if (!ObjectUtils.isEmpty(phoneInfo)) {
				Integer res = phoneInfo.getInteger(RESULT);
				if (Objects.equals(15, res)) {
					return MessageUtils.wrapResult(String.format(ResManager.loadKDString("发送失败，微沟通短信渠道余额不足。%s", "MessageHandler_3", "bos-mservice-message"), result), "400", false);
				} else if (Objects.equals(17, res)) {
					return MessageUtils.wrapResult(String.format(ResManager.loadKDString("发送失败，微沟通短信渠道账号签名无效。%s", "MessageHandler_4", "bos-mservice-message"), result), "400", false);
				}
			}
		}
		return MessageUtils.wrapResult(result);
	}

	/**
	 * parseCommonResult 解析通的响应体返回数据
	 * @param result result
	 * @return int: status; JSONARR: list
	 */
	private static Tuple<Integer,JSONArray> parseCommonResult(String result) {
		JSONArray array =  new JSONArray();
		if (StringUtils.isEmpty(result)) {
			return new Tuple<>(-1,array);
		}
		try {
			JSONObject resultJson = JSON.parseObject(result);
			if (ObjectUtils.isEmpty(result)) {
				return new Tuple<>(-1,array);
			}
			Integer status = resultJson.getInteger(STATUS);
			String phoneList = resultJson.getString("list");
			if (StringUtils.isEmpty(phoneList)) {
				return new Tuple<>(status,array);
			}
			JSONArray phoneListArray = JSON.parseArray(phoneList);
			return new Tuple<>(status,phoneListArray);
		} catch (Exception e) {
			// 解析失败，返回 -1 与空列表
			logger.error(e);
			return new Tuple<>(-1,array);
		}
	}
}
