/*
 * Builds and sends SMTP mail through JavaMail from an EmailInfo and a message channel's settings.
 * The public sendEmail overloads look up a channel in MsgServiceCache, copy its fields into an
 * EmailParameter and pass it to sendEmailCommon. sendTestEmail takes an EmailParameter from the
 * caller, validates it first and turns failures into troubleshooting text. sendEmailCommon builds
 * session Properties (timeouts, NTLM domain, auth and SSL/TLS flags, then JSON-configured
 * additions and removals), creates a MimeMessage with deduplicated recipients, a text or HTML body
 * and attachments, and calls Transport.send. With image-embed mode on, base64 data-URI images in
 * the HTML are moved into CID-referenced inline parts, and all methods are static, sharing only
 * the logger and one compiled regex.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPSenderFailedException;
import com.sun.mail.util.MailConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.config.ChannelRuntimeConfig;
import kd.bos.message.service.handler.config.DyanmicChannelConfig;
import kd.bos.message.service.pa.message.EmailParameter;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.message.service.utils.MessageUtils;

/**
 * 发邮件处理类
 */
public class EmailHandler {

    private static Log logger = LogFactory.getLog(EmailHandler.class);

    /**
     * Kept as strings because they go straight into Properties; sendEmailCommon raises both
     * timeouts to 40000 when an NTLM domain is set and resets them to these values otherwise.
     */
    private static final String CONNECTIONTIMEOUT = "30000";//毫秒

    private static final String TIMEOUT = "30000";//毫秒

    private static final String PORT465 = "465";

    /**
     * Base64 data URI pattern for matching img src attributes in HTML content
     */
    private static final Pattern BASE64_IMG_PATTERN = Pattern.compile(
            "data:(image/[a-z0-9.+-]+);base64,([a-z0-9+/=\\r\\n\\t ]+?)(?=(?:\\s*['\"]|\\s*\\)|\\s+[^\\s=>/]+\\s*=(?!['\"]?(?:[\\s=>/;)]|$))|\\s*/?>|\\s*;))",
            Pattern.CASE_INSENSITIVE);

    /**
     * 使用默认的EMAIL通道发送
     *
     * @param emailInfo
     * @return
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo) {
        // Delegates with deduplication on, so a receiver address that appears more than once is
        // sent to only once.
        return sendEmail(emailInfo, false);
    }

    /**
     * 使用默认的EMAIL通道发送
     *
     * @param emailInfo
     * @param needSendAllPhoneAndEmail true - 发动时电话号和邮件地址不判重 false - 判重
     * @return
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo, boolean needSendAllPhoneAndEmail) {
        // An empty notifyType makes the three-argument overload fall back to the channel
        // registered under the key email.
        return sendEmail(emailInfo, needSendAllPhoneAndEmail, "");
    }

    /**
     * 使用指定的通道发送邮件
     *
     * @param emailInfo
     * @param needSendAllPhoneAndEmail
     * @param notifyType
     * @return
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo, boolean needSendAllPhoneAndEmail, String notifyType) {
        logger.info("sendEmail--postemail");
        MsgChannelInfo msgChannelInfo;
        // A blank or null notifyType selects the default email channel; any other value is used
        // unchanged as the channel key.
        if (StringUtils.isEmpty(notifyType)) {
            msgChannelInfo = MsgServiceCache.getMsgChannel("email");
        } else {
            msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        }
        // With no channel configured nothing can be sent, so a failure result is returned instead
        // of throwing.
        if (msgChannelInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送邮件/短信。", "EmailHandler_0", "bos-mservice-message"));
        }
        // All SMTP settings come from the cached channel here, unlike sendTestEmail where the
        // caller supplies them.
        EmailParameter emailParameter = getEmailParameter(emailInfo, msgChannelInfo, needSendAllPhoneAndEmail);
        try {
            Map<String, Object> sendResult = sendEmailCommon(emailParameter);
            return sendResult;
        } catch (Exception e) {
            // Any send failure, including address parsing and SMTP errors, is logged with its
            // stack trace and returned as a result carrying only the exception message; the
            // type-based hints of parseEmailSendException are used only by the test path.
            logger.error(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
            return MessageUtils.wrapResult(e.getMessage());
        }
    }

    /**
     * 邮件测试发送
     * 先校验参数再发送
     *
     * @param emailParameter
     * @return
     */
    public static Map<String, Object> sendTestEmail(EmailParameter emailParameter) {
        // A non-empty result from the check is a ready failure message; null means every required
        // field is present and sending proceeds.
        Map<String, Object> inspectResult = inspectEmailParameter(emailParameter);
        if (!ObjectUtils.isEmpty(inspectResult)) {
            return inspectResult;
        }
        logger.info("sendEmail--postemail");
        try {
            Map<String, Object> sendResult = sendEmailCommon(emailParameter);
            return sendResult;
        } catch (Exception e) {
            logger.error(e);
            // Exceptions are turned into user-facing hints chosen by exception type rather than
            // the raw message.
            return parseEmailSendException(e);
        }
    }

    /**
     * 发送消息
     * 调用方已做异常处理，如果本方法并未覆盖所有异常，请在调用方进行补充
     *
     * @param emailParameter
     * @return
     * @throws Exception
     */
    private static Map<String, Object> sendEmailCommon(EmailParameter emailParameter) throws Exception {
        logger.debug(emailParameter.toString());
        String fromaccount = emailParameter.getFromAccount();
        String fromusername = emailParameter.getFromUsername();
        // A runtime config exists only when the channel config enables dynamicModifyConfig; its
        // non-blank sender account and name override the channel's, while blank values keep the
        // channel defaults.
        ChannelRuntimeConfig emailRuntimeConfig = getEmailRuntimeConfig(emailParameter.getConfig(), emailParameter.getEmailInfo());
        if (emailRuntimeConfig != null) {
            if (StringUtils.isNotBlank(emailRuntimeConfig.getFromAccount())) {
                fromaccount = emailRuntimeConfig.getFromAccount();
            }
            if (StringUtils.isNotBlank(emailRuntimeConfig.getFromUserName())) {
                fromusername = emailRuntimeConfig.getFromUserName();
            }
            logger.debug(String.format("get emailRuntimeConfig fromaccount:[%s], fromusername:[%s]", fromaccount, fromusername));
        }
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", emailParameter.getSmtpHost());
        props.setProperty("mail.smtp.port", emailParameter.getSmtpPort());
        // Defaults are set first and the domain branch below may raise both timeouts; the 5000
        // write timeout stays the same either way.
        props.setProperty("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
        props.setProperty("mail.smtp.timeout", TIMEOUT);
        props.setProperty("mail.smtp.writetimeout", "5000");
        //是否为ntl邮件系统
        String domain = emailParameter.getDomain();
        // A non-blank domain switches on NTLM authentication: the value is written to
        // mail.smtp.auth.ntlm.domain and both timeouts become 40000.
        if (domain != null && StringUtils.isNotBlank(domain)) {
            props.setProperty("mail.smtp.connectiontimeout", "40000");//ntlm模式下延长超时时间
            props.setProperty("mail.smtp.timeout", "40000");
            props.setProperty("mail.smtp.auth.ntlm.domain", domain);
            logger.debug("sendEmail--email domain is setted");
        } else {
            //防止mail.smtp.auth.ntlm.domain被误赋值
            props.setProperty("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
            props.setProperty("mail.smtp.timeout", TIMEOUT);
            props.remove("mail.smtp.auth.ntlm.domain");
        }
        //通用认证加密方式
        boolean auth = emailParameter.isAuth();
        // Must run before wrapProps so that JSON-configured additions and deletions can override
        // the auth and SSL/TLS keys set here.
        setAuthAndProtocol(props, auth, emailParameter.getSmtpProtocol());
        logger.debug(String.format("EmailHandlerTest- mail.smtp.starttls.enable value is %s", props.getProperty("mail.smtp.starttls.enable")));
        // fallback=false keeps JavaMail from creating a plain socket when the configured socket
        // factory fails, and the factory port is set to the SMTP port.
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.socketFactory.port", emailParameter.getSmtpPort());
        props.setProperty("java.net.preferIPv4Stack", "true");
        // splitlongparameters=false keeps long parameter values, such as encoded attachment file
        // names, in one header parameter instead of splitting them RFC 2231 style.
        props.setProperty("mail.mime.splitlongparameters", "false");
        //编码
        props.setProperty("mail.mime.charset", "UTF-8");
        // JavaMail asks for credentials only when it needs them. With auth off, an empty user and
        // password are returned; a stored password that starts with the d@f*g: prefix goes through
        // Encrypters.decode, and any other password is used as entered.
        Session session = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                String userName = "";
                String pw = "";
                if (auth) {
                    pw = emailParameter.getPassword();
                    userName = emailParameter.getUsername();
                }
                String decodedPw = "";
                if (StringUtils.isNotBlank(pw)) {
                    decodedPw = pw.startsWith("d@f*g:") ? Encrypters.decode(pw) : pw;
                }
                return new PasswordAuthentication(userName, decodedPw);
            }
        });
        session.setDebug(false);
        //判断是否自定义参数配置
        String config = emailParameter.getConfig();
        // Runs after the session exists because it may also switch session debug output, and after
        // the built-in keys so that configured entries win.
        wrapProps(config, props, session);
        MimeMessage mimeMessage = new MimeMessage(session);
        // The sender uses the account and display name after any runtime override; the
        // two-argument constructor lets a non-ASCII display name be encoded for the header.
        mimeMessage.setFrom(new InternetAddress(fromaccount, fromusername));
        InternetAddress[] receiverAddress = null;
        EmailInfo emailInfo = emailParameter.getEmailInfo();
        // The send-all flag affects only the TO list; CC and BCC below are always deduplicated.
        if (emailInfo.getReceiver() != null && !emailInfo.getReceiver().isEmpty()){
            receiverAddress =  getInternetAddress(emailInfo.getReceiver(), emailParameter.isSendAllPhoneAndEmail());
        }
        // Returns code 553 without contacting the server when the TO list is null, empty or made
        // only of blank entries.
        if (receiverAddress == null || receiverAddress.length == 0) {
            logger.debug("sendEmail--email receiver is null and stop send email");
            return MessageUtils.wrapResult("email receiver is null and stop send email", "553", false);
        }
        mimeMessage.setRecipients(Message.RecipientType.TO, receiverAddress);
        if (emailInfo.getCopyReceiver() != null && !emailInfo.getCopyReceiver().isEmpty()) {
            mimeMessage.setRecipients(Message.RecipientType.CC, getInternetAddress(emailInfo.getCopyReceiver(), false));
        }
        if (emailInfo.getSecretReceiver() != null && !emailInfo.getSecretReceiver().isEmpty()) {
            mimeMessage.setRecipients(Message.RecipientType.BCC, getInternetAddress(emailInfo.getSecretReceiver(), false));
        }
        mimeMessage.setSubject(emailInfo.getTitle());
        Multipart multipart = new MimeMultipart();
        MimeBodyPart contentMimeBody = new MimeBodyPart();
        // 编码格式设为utf-8
        String contentType = "TEXT".equalsIgnoreCase(emailInfo.getContentMimeType()) ? "text/plain;charset=UTF-8" : "text/html;charset=UTF-8";
        contentMimeBody.setContent(emailInfo.getContent(), contentType);
        multipart.addBodyPart(contentMimeBody);
        //附件设置
        if (isAttachment(emailInfo)) {
            wrapEmailAttachments(emailInfo, multipart);
        }
        // 检查是否启用内嵌图片模式
        boolean imageEmbedMode = emailParameter.isImageEmbedMode();
        // In embed mode the multipart built above is not used; wrapEmailContent rebuilds the body
        // and attachments from emailInfo so the HTML can first be rewritten with CID references.
        if (imageEmbedMode) {
            String htmlContent = emailInfo.getContent();
            wrapEmailContent(emailInfo, mimeMessage, htmlContent, contentType);
        } else {
            mimeMessage.setContent(multipart);
        }
        mimeMessage.setSentDate(new Date());
        // Transport.send connects, sends and closes in one call and throws on failure, so both
        // callers map the exception to a result.
        Transport.send(mimeMessage);
        return MessageUtils.wrapResult("success");
    }

    /**
     * Checks run from specific to general. The named MessagingException subtypes come first, then
     * a generic MessagingException is inspected for its nested cause, and anything else gets the
     * catch-all text. Every result keeps the full stack trace next to the localized hint.
     */
    private static Map<String, Object> parseEmailSendException(Exception e) {
        if (e instanceof AuthenticationFailedException) {
            return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("邮箱认证失败，请检查：\n"
                            + "1.请检查用户名或密码是否正确。\n"
                            + "2.请检查邮箱是否开启了授权码模式登录，如有请填入授权码而不是密码。\n"
                            + "3.请检查发送与接收邮箱是否开启了SMTP/POP3协议。\n"
                            + "4.请检查发件人地址与认证用户名是否一致。\n", "EmailHandler_1", "bos-mservice-message"));
        }

        if (e instanceof SMTPSendFailedException) {
            return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("邮件发送失败，请检查：\n"
                            + "1.请检查邮件收件人地址是否真实存在。\n"
                            + "2.邮件服务器繁忙或出现故障，请稍后再试。\n", "EmailHandler_5", "bos-mservice-message"));
        }

        if (e instanceof SMTPSenderFailedException) {
            return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("邮件发送失败，请检查：\n"
                            + "1.发件人地址格式是否正确。\n"
                            + "2.发件人邮箱账号与密码是否一致。\n"
                            + "3.发件人邮件是否被服务器列入黑名单。\n"
                            + "4.请检查服务器是否对发件人地址有特殊限制。\n", "EmailHandler_6", "bos-mservice-message"));
        }

        if (e instanceof AddressException) {
            return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("邮件地址格式错误，请检查：\n"
                            + "1.邮件地址是否符合标准的邮件格式。\n"
                            + "2.邮件地址是否包含非法字符。\n", "EmailHandler_7", "bos-mservice-message"));
        }

        if (e instanceof MailConnectException) {
            return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("邮箱服务器连接失败，请检查：\n"
                            + "1.请检查SMTP服务器地址与端口是否正确，请检查端口与网络连通性。\n"
                            + "2.请检查网络连接是否正常，是否存在防火墙与白名单等设置。\n"
                            + "3.请检查是否开启了对应的加密协议，部分端口强制启动加密协议。\n", "EmailHandler_2", "bos-mservice-message"));

        }

		if (e instanceof MessagingException){
			// ConnectException is a SocketException, so this test must come before the SSL/socket
			// branch; otherwise a refused connection would be reported as an SSL handshake
			// failure.
			if (((MessagingException)e).getNextException() instanceof ConnectException) {
				return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("邮箱服务器连接失败，请检查：\n"
								+ "1.请检查SMTP服务器地址与端口是否正确，请检查端口与网络连通性。\n"
								+ "2.请检查网络连接是否正常，是否存在防火墙与白名单等设置。\n"
								+ "3.请检查是否开启了对应的加密协议，部分端口强制启动加密协议。\n", "EmailHandler_2", "bos-mservice-message"));
			}

			// 增加对SSL握手异常(SSLHandshakeException)、SSL异常(SSLException)以及Socket异常(SocketException)的兼容处理
			// 并提供具体的排查建议
			if (((MessagingException)e).getNextException() instanceof SSLHandshakeException
					|| ((MessagingException)e).getNextException() instanceof SSLException
					|| ((MessagingException)e).getNextException() instanceof SocketException) {
				return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("SSL握手失败，请检查：\n"
								+ "1.JDK安全策略禁用了旧版本SSL/TLS协议，请检查协议版本是否过时。\n"
								+ "2.邮件服务器使用自签名证书，客户端并未将其加入信任库，证书已过期或未正确配置。\n"
								+ "3.请检查客户端和邮件服务器的SSL/TLS版本以及加密算法是否一致。\n"
								+ "4.请检查防火墙是否拦截SSL连接或网络不稳定导致握手中断。\n", "EmailHandler_3", "bos-mservice-message"));
			}
		}

        return MessageUtils.wrapResult(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e),
                ResManager.loadKDString("邮件发送失败，请根据堆栈信息解析具体错误原因。\n", "EmailHandler_4", "bos-mservice-message"));
    }

    /**
     * 获取发送邮件参数
     *
     * @param emailInfo
     * @param msgChannelInfo
     * @param needSendAllPhoneAndEmail
     * @return
     */
    private static EmailParameter getEmailParameter(EmailInfo emailInfo, MsgChannelInfo msgChannelInfo, boolean needSendAllPhoneAndEmail) {
        // The EmailInfo is wrapped as it is, and channel fields are copied one by one, so a null
        // channel field stays null in the parameter.
        EmailParameter emailParameter = new EmailParameter(emailInfo);
        // 通道信息
        Tuple<Boolean, String> authAndProtocol = getAuthAndProtocol(msgChannelInfo.getMobileappconfig());
        emailParameter.setAuth(authAndProtocol.item1);
        emailParameter.setSmtpProtocol(authAndProtocol.item2);
        emailParameter.setSmtpHost(msgChannelInfo.getSmtphost());
        emailParameter.setSmtpPort(msgChannelInfo.getSmtpport());
        emailParameter.setUsername(msgChannelInfo.getUsername());
        emailParameter.setPassword(msgChannelInfo.getPassword());
        emailParameter.setFromAccount(msgChannelInfo.getFromaccount());
        emailParameter.setFromUsername(msgChannelInfo.getFromusername());
        emailParameter.setDomain(msgChannelInfo.getDomain());
        emailParameter.setConfig(msgChannelInfo.getConfig());
        emailParameter.setSendAllPhoneAndEmail(needSendAllPhoneAndEmail);
        // 获取内嵌图片模式配置
        emailParameter.setImageEmbedMode(getImageEmbedMode(msgChannelInfo.getMobileappconfig()));
        return emailParameter;
    }

    /**
     * 解析auth、smtpProtocol配置 [auth=true,smtpProtocol=ssl]
     *
     * @param mobileAppConfig
     * @return
     */
    private static Tuple<Boolean, String> getAuthAndProtocol(String mobileAppConfig) {
        // 默认是true
        boolean auth = Boolean.TRUE;
        // Auth defaults to true when the JSON is blank or unparsable or lacks the key. Examples:
        // {"auth":false,"smtpProtocol":"tls"} gives (false, tls), and {"smtpProtocol":"ssl"} gives
        // (true, ssl).
        if (StringUtils.isBlank(mobileAppConfig)) {
            return new Tuple<>(auth, "");
        }
        try {
            JSONObject jsonConfig = JSONObject.parseObject(mobileAppConfig);
            if (jsonConfig == null) {
                return new Tuple<>(auth, "");
            }
            if (StringUtils.isNotBlank(jsonConfig.getBoolean("auth"))) {
                auth = jsonConfig.getBoolean("auth");
            }
            // A missing key yields null, which setAuthAndProtocol treats like empty and so leaves
            // the protocol keys untouched.
            String smtpProtocol = jsonConfig.getString("smtpProtocol");
            return new Tuple<>(auth, smtpProtocol);
        } catch (Exception e) {
            logger.error(e);
            return new Tuple<>(auth, "");
        }
    }

    /**
     * 解析内嵌图片模式配置
     *
     * @param mobileAppConfig 移动应用配置，JSON格式：{"imageembedmode":true}
     * @return true表示启用内嵌图片模式，false表示不启用
     */
    private static boolean getImageEmbedMode(String mobileAppConfig) {
        // Embed mode is off unless the JSON holds imageembedmode set to true; blank text, invalid
        // JSON and a missing key all give false.
        if (StringUtils.isBlank(mobileAppConfig)) {
            return false;
        }
        try {
            JSONObject jsonConfig = JSONObject.parseObject(mobileAppConfig);
            if (jsonConfig == null) {
                return false;
            }
            if (StringUtils.isNotBlank(jsonConfig.getBoolean("imageembedmode"))) {
                return jsonConfig.getBoolean("imageembedmode");
            }
            return false;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 设置登录验证、加密方式
     *
     * @param props
     * @param auth
     * @param smtpProtocol
     */
    private static void setAuthAndProtocol(Properties props, Boolean auth, String smtpProtocol) {
        // auth is written as the string true or false and is skipped only when the Boolean is
        // empty.
        if (!ObjectUtils.isEmpty(auth)) {
            props.setProperty("mail.smtp.auth", String.valueOf(auth));
        }
        // A null or empty protocol changes nothing. ssl turns on implicit SSL with the SSL socket
        // factory, tls turns on STARTTLS, all sets both, and any other value, such as starttls,
        // removes all three keys so the connection is plain.
        if (StringUtils.isNotEmpty(smtpProtocol)) {
            // 如果开启ssl，就配置ssl；
            // 如果开启tls，就配置tls
            // 如果开启all，就配置tls&ssl
            if ("ssl".equalsIgnoreCase(smtpProtocol)) {
                props.setProperty("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            else if ("tls".equalsIgnoreCase(smtpProtocol)) {
                props.setProperty("mail.smtp.starttls.enable", "true");
            }
            else if ("all".equalsIgnoreCase(smtpProtocol)) {
                props.setProperty("mail.smtp.starttls.enable", "true");
                props.setProperty("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            else {
                props.remove("mail.smtp.ssl.enable");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.starttls.enable");
            }
        }
    }

    /**
     * Expected config shape: {"mailSmtpProps":{"addProps":{...},"deleteProps":[...]}}. Additions
     * run before deletions, so a key named in both ends up removed. For example, addProps
     * {"mail.smtp.timeout":"60000"} replaces the 30000 set earlier.
     */
    private static void wrapProps(String config, Properties props, Session session) {
        try {
            if (StringUtils.isBlank(config)) {
                return;
            }
            JSONObject jsonConfig = JSONObject.parseObject(config);
            if (jsonConfig == null) {
                return;
            }
            JSONObject jsonProps = jsonConfig.getJSONObject("mailSmtpProps");
            if (jsonProps == null) {
                return;
            }
            JSONObject addProps = jsonProps.getJSONObject("addProps");
            if (addProps != null) {
                for (Map.Entry<String, Object> entry : addProps.entrySet()) {
                    // session.debug is not a mail property: it toggles session debug output and
                    // must be a JSON boolean. Any other value fails the cast, the catch below ends
                    // processing, and later entries and all deletions are skipped.
                    if ("session.debug".equalsIgnoreCase(entry.getKey())) {
                        session.setDebug((Boolean) entry.getValue());
                    }
                    else {
                        // Values are read through getString, so JSON numbers and booleans are
                        // stored as text, as Properties requires.
                        props.setProperty(entry.getKey(), addProps.getString(entry.getKey()));
                    }
                }
            }
            JSONArray deleteProps = jsonProps.getJSONArray("deleteProps");
            if (deleteProps != null) {
                for (int i = 0; i < deleteProps.size(); i++) {
                    props.remove(deleteProps.get(i));
                }
            }
        } catch (Exception e) {
            logger.warn("wrapProps is error");
        }
    }

    /**
     * Callers check isAttachment first, so names and bytes line up by index. When the attachments
     * exceed the size limit, every one is dropped and the mail goes out without them.
     */
    private static void wrapEmailAttachments(EmailInfo emailInfo, Multipart multipart) throws UnsupportedEncodingException, MessagingException {
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        if (kd.bos.message.utils.MessageUtils.isAttachmentBeyondLimit(attachments)) {
            logger.debug("sendEmail--attachment size beyond limit");
            return;
        }
        for (int i = 0; i < attachments.size(); i++) {
            byte[] bt = attachments.get(i);
            // Null or empty entries are skipped, and their names go unused.
            if (bt == null || bt.length == 0) {
                continue;
            }
            MimeBodyPart attachmentBody = new MimeBodyPart();
            DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(bt, "application/octet-stream"));
            attachmentBody.setDataHandler(dataHandler);
            // RFC 2047 B-encoding keeps non-ASCII file names valid in headers; the explicit
            // Content-Disposition repeats the encoded name so it is quoted as a single value.
            String encodedName = MimeUtility.encodeText(attachmentNames.get(i), "UTF-8", "B");
            attachmentBody.setFileName(encodedName);
            attachmentBody.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"");
            multipart.addBodyPart(attachmentBody);
        }
    }

    private static boolean isAttachment(EmailInfo emailInfo) {
        boolean isAttachment = false;
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        // Mismatched counts, such as three files and two names, turn attachments off entirely
        // instead of pairing some of them.
        if (attachmentNames != null && !attachmentNames.isEmpty() && attachments != null && !attachments.isEmpty() && attachmentNames.size() == attachments.size()) {
            isAttachment = true;
        }
        return isAttachment;
    }

    /**
     * 获取收件人地址
     * needSendAllPhoneAndEmail 默认false，邮件地址判重
     *
     * @param userAddress
     * @param needSendAllPhoneAndEmail
     * @return
     * @throws AddressException
     */
    private static InternetAddress[] getInternetAddress(List<String> userAddress, boolean needSendAllPhoneAndEmail) throws AddressException {
        // Stays null when no non-blank entry remains. A malformed address makes the
        // InternetAddress constructor throw AddressException, which ends the whole send.
        InternetAddress[] ia = null;
        // Blank entries are skipped. In send-all mode each other entry becomes its own address,
        // duplicates included; otherwise repeats are dropped, keeping the first order.
        Collection<String> addresses = needSendAllPhoneAndEmail ? new ArrayList<String>() : new LinkedHashSet<String>();
        for (String ua : userAddress) {
            if (StringUtils.isNotBlank(ua)) {
                addresses.add(ua);
            }
        }
        if (!addresses.isEmpty()) {
            int i = 0;
            ia = new InternetAddress[addresses.size()];
            for (String address : addresses) {
                ia[i++] = new InternetAddress(address);
            }
        }
        return ia;
    }

    /**
     * Fetches each URL in order. The first exception stops the loop and the bytes fetched so far
     * are returned, so the list can be shorter than the input; a read failure inside getDataByte
     * adds a null entry instead.
     */
    private static List<byte[]> getEmailAttachementByte(List<String> attachmentWebUrls) {
        List<byte[]> attachments = new ArrayList<byte[]>();
        try {
            for (String path : attachmentWebUrls) {
                attachments.add(getDataByte(path));
            }
        } catch (Exception e) {
            logger.warn("sendEmail--get attachment byte data error by attachmentWebUrls");
        }
        return attachments;
    }

    /**
     * Opens an HTTP connection, reads the whole body and closes the stream in finally; if reading
     * fails it logs the error and returns null.
     */
    private static byte[] getDataByte(String path) throws IOException {

        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();

        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        InputStream is = conn.getInputStream();
        // 读取输入流的全部内容并返回字节数组
        byte[] bt = null;
        try {
            bt = input2byte(is);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return bt;
        } finally {
            is.close();
        }
        return bt;
    }

    // 读取输入流的全部内容，转成字节数组
    private static byte[] input2byte(InputStream inStream) throws IOException {

        // 创建一个Buffer字符串
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        // 每次读取的字符串长度，如果为-1，代表全部读取完毕
        int rc = 0;
        // 读取数据用的缓冲区
        byte[] buff = new byte[1024];
        // 用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
        while ((rc = inStream.read(buff, 0, 1024)) > 0) {
            // Example: a 2500-byte body could be read as 1024, 1024 and 452 bytes, after which
            // read returns -1 and the loop ends.
            swapStream.write(buff, 0, rc);
        }
        // 把生成的流转成字节数组，即二进制形式的数据集
        return swapStream.toByteArray();
    }

    /**
     * 获取运行时邮件配置
     *
     * @param config
     * @param emailInfo
     * @return
     */
    private static ChannelRuntimeConfig getEmailRuntimeConfig(String config, EmailInfo emailInfo) {
        // Only a config JSON with dynamicModifyConfig set to true yields a runtime config, built
        // by DyanmicChannelConfig from the EmailInfo params. Any error, including a non-boolean
        // flag or a failed class load, is logged and gives null, so the channel defaults apply.
        try {
            if (StringUtils.isBlank(config)) {
                return null;
            }
            JSONObject jc = JSONObject.parseObject(config);
            if (jc == null) {
                return null;
            }
            if (jc.get("dynamicModifyConfig") != null && (Boolean) (jc.get("dynamicModifyConfig"))) {
                // 通过类名反射创建动态配置实现
                String msgConsumerClass = "kd.bos.message.service.handler.config.DyanmicChannelConfig";
                DyanmicChannelConfig dyanmicChannelConfig = (DyanmicChannelConfig) Class.forName(msgConsumerClass).newInstance();
                return dyanmicChannelConfig.getChannelRuntimeConfig(emailInfo.getParams());
            }
            return null;
        } catch (Exception e) {
            logger.error(String.format("getRuntimeEmailConfig is error [%s]", e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the first failing check's result, or null when all pass. The checks run in order:
     * host, port and sender account; then username and password, only when auth is on; then
     * EmailInfo with its title, content and receivers.
     */
    private static Map<String, Object> inspectEmailParameter(EmailParameter emailParameter) {
        if (StringUtil.isEmpty(emailParameter.getSmtpHost())
                || StringUtils.isEmpty(emailParameter.getSmtpPort())
                || StringUtils.isEmpty(emailParameter.getFromAccount())) {
            return MessageUtils.wrapResult(""
                    , ResManager.loadKDString("邮件渠道参数校验失败："
                            + "\n请检查邮件服务地址、邮件服务端口、发件人账号是否正确填入。\n", "EmailHandler_8", "bos-mservice-message"));
        }
        if (emailParameter.isAuth() && (StringUtils.isEmpty(emailParameter.getUsername()) || StringUtils.isEmpty(emailParameter.getPassword()))) {
            return MessageUtils.wrapResult(""
                    , ResManager.loadKDString("邮件渠道参数校验失败:"
                            + "\n您已开启登录验证，请检查用户名、密码是否正确填入。\n", "EmailHandler_9", "bos-mservice-message"));
        }
        EmailInfo emailInfo = emailParameter.getEmailInfo();
        // 暂认为收件人地址，邮件主题，邮件内容，必填项
        if (null == emailInfo || StringUtils.isEmpty(emailInfo.getTitle())
                || StringUtils.isEmpty(emailInfo.getContent())
                || ObjectUtils.isEmpty(emailInfo.getReceiver())) {
            return MessageUtils.wrapResult(""
                    , ResManager.loadKDString("邮件渠道参数校验失败:"
                            + "\n请检查接收邮件地址、测试邮件标题、测试邮件内容是否正确填入。\n", "EmailHandler_10", "bos-mservice-message"));
        }
        return null;
    }

    /**
     * 封装邮件内容，支持HTML内容中的base64内嵌图片转换为CID内嵌图片
     *
     * @param emailInfo 邮件信息
     * @param mimeMessage MIME消息对象
     * @param htmlContent HTML内容
     * @param contentType 内容类型
     * @throws MessagingException 消息异常
     * @throws UnsupportedEncodingException 编码异常
     */
    private static void wrapEmailContent(EmailInfo emailInfo, MimeMessage mimeMessage,
            String htmlContent, String contentType) throws MessagingException, UnsupportedEncodingException {

        // Image extraction applies only to HTML; plain text is passed on unchanged even if it
        // contains data URIs.
        boolean isHtmlContent = contentType != null && contentType.toLowerCase().startsWith("text/html");

        // 提取HTML内容中的base64内嵌图片
        List<InlineImage> inlineImages = Collections.emptyList();
        if (isHtmlContent && htmlContent != null) {
            Tuple<String, List<InlineImage>> extractResult = extractAndReplaceBase64Images(htmlContent);
            htmlContent = extractResult.item1; // 替换后的HTML内容
            inlineImages = extractResult.item2; // 提取的内嵌图片列表

            if (!inlineImages.isEmpty()) {
                logger.info(String.format("sendEmail--extracted %d base64 inline images, converted to CID", inlineImages.size()));
            }
        }

        // 创建邮件内容部分
        MimeBodyPart contentMimeBody = new MimeBodyPart();
        // Built from the rewritten HTML, so the image sources now point at cid: references.
        contentMimeBody.setContent(htmlContent, contentType);

        // 判断是否有附件
        boolean hasAttachment = isAttachment(emailInfo);
        // Resulting structures: images plus attachments give mixed(related(body, images),
        // attachments); images alone give related(body, images); no images give a default
        // multipart holding the body and any attachments.
        boolean hasInlineImages = !inlineImages.isEmpty();

        // 构建邮件内容结构
        if (hasInlineImages) {
            // 有内嵌图片：使用multipart/related结构
            MimeMultipart relatedMultipart = new MimeMultipart("related");
            relatedMultipart.addBodyPart(contentMimeBody);

            // 添加内嵌图片
            addInlineImagesToMultipart(inlineImages, relatedMultipart);

            if (hasAttachment) {
                // 同时有内嵌图片和附件：使用multipart/mixed包装multipart/related
                MimeMultipart mixedMultipart = new MimeMultipart("mixed");

                // 将multipart/related作为一个body part添加到mixed中
                MimeBodyPart relatedBodyPart = new MimeBodyPart();
                // Nesting keeps the images bound to the HTML, while the attachments sit beside
                // them in the outer mixed part.
                relatedBodyPart.setContent(relatedMultipart);
                mixedMultipart.addBodyPart(relatedBodyPart);

                // 添加附件
                wrapEmailAttachments(emailInfo, mixedMultipart);
                mimeMessage.setContent(mixedMultipart);
            } else {
                // 只有内嵌图片，没有附件
                mimeMessage.setContent(relatedMultipart);
            }
        } else {
            // 没有内嵌图片：使用原有的multipart结构
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(contentMimeBody);

            if (hasAttachment) {
                wrapEmailAttachments(emailInfo, multipart);
            }
            mimeMessage.setContent(multipart);
        }
    }

    /**
     * 提取HTML内容中的base64内嵌图片，替换为CID引用，并返回提取的图片列表
     *
     * @param htmlContent 原始HTML内容
     * @return Tuple: [替换后的HTML内容, 内嵌图片列表]
     */
    private static Tuple<String, List<InlineImage>> extractAndReplaceBase64Images(String htmlContent) {
        List<InlineImage> images = new ArrayList<>();
        Map<String, String> dataUriToCid = new HashMap<>();

        // The pattern matches data:image/<type>;base64,<payload> in any case and captures the MIME
        // type and a payload that may contain whitespace. The lazy payload stops before a quote,
        // closing parenthesis, tag end, semicolon or the start of a following attribute. Example:
        // src="data:image/png;base64,<payload>" becomes src="cid:img_0_<nanotime>@inline.image".
        Matcher matcher = BASE64_IMG_PATTERN.matcher(htmlContent);
        StringBuffer sb = new StringBuffer();

        int index = 0;
        while (matcher.find()) {
            String fullMatch = matcher.group(0);
            String cid;
            // Identical data URIs reuse one Content-ID, so an image repeated in the HTML is
            // attached only once.
            if (dataUriToCid.containsKey(fullMatch)) {
                cid = dataUriToCid.get(fullMatch);
            } else {
                String mimeType = matcher.group(1); // e.g. image/png
                // The whitespace and line breaks that the pattern allows are stripped before
                // decoding.
                String base64Data = matcher.group(2).replaceAll("\\s", ""); // remove whitespace in base64

                // 使用Base64.getMimeDecoder()处理可能从HTML压缩/格式化中产生的无效字符
                logger.info(String.format("sendEmail--base64 image[%d]: mimeType=%s, dataLength=%d", index, mimeType, base64Data.length()));
                byte[] imageBytes;
                try {
                    imageBytes = Base64.getMimeDecoder().decode(base64Data);
                } catch (Exception e) {
                    logger.error("Failed to decode base64 image in email content: " + e.getMessage());
                    // Skipping without appendReplacement leaves the original data URI in the HTML,
                    // because the next append copies all text since the last replacement.
                    continue;
                }

                if (imageBytes == null || imageBytes.length == 0) {
                    continue;
                }

                logger.info(String.format("sendEmail--base64 image[%d] decoded: %d bytes", index, imageBytes.length));

                // 生成唯一的Content-ID
                cid = "img_" + index + "_" + System.nanoTime() + "@inline.image";

                images.add(new InlineImage(cid, mimeType, imageBytes, fullMatch));
                dataUriToCid.put(fullMatch, cid);
                index++;
            }

            // 替换为CID引用
            matcher.appendReplacement(sb, Matcher.quoteReplacement("cid:" + cid));
        }
        matcher.appendTail(sb);

        return new Tuple<>(sb.toString(), images);
    }

    /**
     * 将内嵌图片添加到multipart/related中
     *
     * @param inlineImages 内嵌图片列表
     * @param relatedMultipart multipart/related容器
     * @throws MessagingException 消息异常
     */
    private static void addInlineImagesToMultipart(List<InlineImage> inlineImages, MimeMultipart relatedMultipart)
            throws MessagingException {

        // Each image gets Content-ID <cid> in angle brackets, as the header form requires, while
        // the HTML refers to it as cid: followed by the bare id.
        for (int i = 0; i < inlineImages.size(); i++) {
            InlineImage img = inlineImages.get(i);
            MimeBodyPart imagePart = new MimeBodyPart();

            // 设置图片数据
            imagePart.setDataHandler(new DataHandler(new ByteArrayDataSource(img.data, img.mimeType)));

            // 设置Content-ID（用于CID引用）
            imagePart.setContentID("<" + img.cid + ">");

            // 设置为内嵌显示
            imagePart.setDisposition(javax.mail.Part.INLINE);

            // 设置文件名
            String extension = img.mimeType.contains("/") ? img.mimeType.substring(img.mimeType.indexOf('/') + 1) : "png";
            imagePart.setFileName("inline_image_" + i + "." + extension);

            // 设置传输编码
            imagePart.setHeader("Content-Transfer-Encoding", "base64");

            relatedMultipart.addBodyPart(imagePart);
        }
    }

    /**
     * 内嵌图片信息
     */
    private static class InlineImage {
        /**
         * addInlineImagesToMultipart reads these fields directly; originalDataUri holds the full
         * text matched for the image.
         */
        String cid;           // Content-ID
        String mimeType;      // MIME类型，如 image/png
        byte[] data;          // 图片数据
        String originalDataUri; // 原始的data URI

        InlineImage(String cid, String mimeType, byte[] data, String originalDataUri) {
            this.cid = cid;
            this.mimeType = mimeType;
            this.data = data;
            this.originalDataUri = originalDataUri;
        }
    }
}
