/*
 * Checks EmailHandler.sendTestEmail and its private helpers against a GreenMail SMTP server that
 * requires a login. The parameter helper builds an EmailParameter around a one-receiver EmailInfo
 * with host, port, sender and login filled in. Each test then breaks one field to see which check
 * or failure stops the send. Results are maps whose suggestTips text tells the user what to fix,
 * and the hint helper reads that key. Private static helpers are reached through reflection and
 * invoked with a null target.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.dataentity.Tuple;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.pa.message.EmailParameter;

class EmailTestSendTest {
    private GreenMail smtp;

    @BeforeEach
    void start() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // Registers the login the handler must present, so a wrong password is refused by the
        // server itself.
        smtp.setUser("center@example.com", "center", "secret");
    }

    @AfterEach
    void stop() {
        smtp.stop();
    }

    /**
     * Login authentication is on; the password argument is the only field tests vary through this
     * helper.
     */
    private EmailParameter parameter(String password) {
        EmailInfo info = new EmailInfo();
        info.setReceiver(Arrays.asList("a@example.com"));
        info.setTitle("Test mail");
        info.setContent("It works");
        EmailParameter parameter = new EmailParameter(info);
        parameter.setSmtpHost("127.0.0.1");
        parameter.setSmtpPort(String.valueOf(smtp.getSmtp().getPort()));
        parameter.setFromAccount("center@example.com");
        parameter.setAuth(true);
        parameter.setUsername("center");
        parameter.setPassword(password);
        return parameter;
    }

    private static String hint(Map<String, Object> result) {
        // String.valueOf turns a missing key into the text null, so a contains or startsWith check
        // then simply fails.
        return String.valueOf(result.get("suggestTips"));
    }

    @Test
    void sendTestEmailChecksThenSends() {
        // A complete parameter passes every check and delivers one message.
        assertEquals(true, EmailHandler.sendTestEmail(parameter("secret")).get("result"));
        assertEquals(1, smtp.getReceivedMessages().length);

        EmailParameter noHost = parameter("secret");
        noHost.setSmtpHost("");
        // An empty host is caught before connecting and gives the server-address, port and sender
        // hint.
        assertTrue(hint(EmailHandler.sendTestEmail(noHost)).contains("请检查邮件服务地址、邮件服务端口、发件人账号是否正确填入"));
        EmailParameter noPassword = parameter("");
        // Authentication on with an empty password gives the login-verification hint.
        assertTrue(hint(EmailHandler.sendTestEmail(noPassword)).contains("您已开启登录验证"));
        // With authentication off the password check passes, so the blank title reaches the
        // receiver, title and content check.
        noPassword.setAuth(false);
        noPassword.getEmailInfo().setTitle("");
        assertTrue(hint(EmailHandler.sendTestEmail(noPassword)).contains("请检查接收邮件地址、测试邮件标题、测试邮件内容是否正确填入"));
        // Still 1: none of the rejected parameters was sent.
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void refusedLoginAndClosedPortGiveTheirHints() throws Exception {
        Map<String, Object> refused = EmailHandler.sendTestEmail(parameter("wrong"));
        assertEquals(false, refused.get("result"));
        // The server refuses the wrong password; the hint starts with the authentication-failure
        // text and the stack trace string names the exception class.
        assertTrue(hint(refused).startsWith("邮箱认证失败"), hint(refused));
        assertTrue(String.valueOf(refused.get("exceptionStacktrace")).contains("AuthenticationFailedException"));

        EmailParameter closed = parameter("secret");
        // Binds a free port and closes the socket right away, leaving a port nobody listens on, so
        // connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed.setSmtpPort(String.valueOf(socket.getLocalPort()));
        }
        assertTrue(hint(EmailHandler.sendTestEmail(closed)).startsWith("邮箱服务器连接失败"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void exceptionsMapToHints() throws Exception {
        // The method is private and static, so invoke takes null as its target.
        Method parse = EmailHandler.class.getDeclaredMethod("parseEmailSendException", Exception.class);
        parse.setAccessible(true);
        // MessagingException is matched by its cause: a ConnectException or SSLHandshakeException
        // inside picks the specific hint, while no cause or an unrelated exception type falls to
        // the generic stack-trace hint.
        Object[][] cases = {
                {new AuthenticationFailedException("535"), "邮箱认证失败"},
                {new AddressException("bad"), "邮件地址格式错误"},
                {new MessagingException("x", new ConnectException("refused")), "邮箱服务器连接失败"},
                {new MessagingException("x", new SSLHandshakeException("hs")), "SSL握手失败"},
                {new MessagingException("x"), "邮件发送失败，请根据堆栈信息解析具体错误原因"},
                {new IllegalStateException("x"), "邮件发送失败，请根据堆栈信息解析具体错误原因"}};
        for (Object[] c : cases) {
            Map<String, Object> result = (Map<String, Object>) parse.invoke(null, c[0]);
            assertTrue(hint(result).startsWith((String) c[1]), c[0] + " -> " + hint(result));
        }
    }

    @Test
    void authAndProtocolAreParsedAndApplied() throws Exception {
        Method parse = EmailHandler.class.getDeclaredMethod("getAuthAndProtocol", String.class);
        parse.setAccessible(true);
        Tuple<Boolean, String> given = (Tuple<Boolean, String>) parse.invoke(null, "{\"auth\":false,\"smtpProtocol\":\"tls\"}");
        assertEquals(false, given.item1);
        assertEquals("tls", given.item2);
        // Text that is not valid JSON falls back to authentication on and an empty protocol.
        Tuple<Boolean, String> unparsable = (Tuple<Boolean, String>) parse.invoke(null, "{auth");
        assertEquals(true, unparsable.item1);
        assertEquals("", unparsable.item2);

        Method apply = EmailHandler.class.getDeclaredMethod("setAuthAndProtocol", Properties.class, Boolean.class, String.class);
        apply.setAccessible(true);
        Properties props = new Properties();
        // The protocol is matched ignoring case: SSL sets ssl.enable and the SSL socket factory,
        // and the Boolean is stored as the string true or false under mail.smtp.auth.
        apply.invoke(null, props, true, "SSL");
        assertEquals("true", props.getProperty("mail.smtp.ssl.enable"));
        assertEquals("javax.net.ssl.SSLSocketFactory", props.getProperty("mail.smtp.socketFactory.class"));
        assertEquals("true", props.getProperty("mail.smtp.auth"));
        apply.invoke(null, props, false, "tls");
        assertEquals("true", props.getProperty("mail.smtp.starttls.enable"));
        assertEquals("false", props.getProperty("mail.smtp.auth"));
        // The same Properties object is reused; an unknown protocol leaves neither ssl.enable nor
        // starttls.enable set, so values from earlier calls are removed.
        apply.invoke(null, props, false, "other");
        assertEquals(null, props.getProperty("mail.smtp.ssl.enable"));
        assertEquals(null, props.getProperty("mail.smtp.starttls.enable"));
        // all enables both SSL and STARTTLS at once.
        apply.invoke(null, props, false, "all");
        assertEquals("true", props.getProperty("mail.smtp.ssl.enable"));
        assertEquals("true", props.getProperty("mail.smtp.starttls.enable"));
    }
}
