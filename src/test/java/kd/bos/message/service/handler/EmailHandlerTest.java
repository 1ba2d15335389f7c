package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.TestSupport;

class EmailHandlerTest {
    private GreenMail smtp;

    @BeforeEach
    void start() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        channel("\"auth\":false", "");
    }

    @AfterEach
    void stop() {
        smtp.stop();
    }

    private void channel(String mobileAppConfig, String config) {
        TestSupport.channels("{\"email\":{\"smtphost\":\"127.0.0.1\",\"smtpport\":\"" + smtp.getSmtp().getPort()
                + "\",\"fromaccount\":\"center@example.com\",\"fromusername\":\"Center\",\"username\":\"center\","
                + "\"password\":\"secret\",\"mobileappconfig\":{" + mobileAppConfig + "},\"config\":{" + config + "}}}");
    }

    private static EmailInfo email(String... receivers) {
        EmailInfo info = new EmailInfo();
        info.setReceiver(Arrays.asList(receivers));
        info.setTitle("Approval");
        info.setContent("Please approve <b>PO-1</b>");
        return info;
    }

    @Test
    void sendEmailDeliversToEveryReceiverOnce() throws Exception {
        EmailInfo info = email("a@example.com", "b@example.com", "a@example.com");
        info.setCopyReceiver(Arrays.asList("c@example.com"));
        info.setSecretReceiver(Arrays.asList("d@example.com"));

        Map<String, Object> result = EmailHandler.sendEmail(info);

        assertEquals(true, result.get("result"), String.valueOf(result));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(4, received.length);
        MimeMessage mail = received[0];
        assertEquals("Approval", mail.getSubject());
        assertEquals("[Center <center@example.com>]", Arrays.toString(mail.getFrom()));
        Address[] to = mail.getRecipients(Message.RecipientType.TO);
        assertEquals("[a@example.com, b@example.com]", Arrays.toString(to));
        assertEquals("[c@example.com]", Arrays.toString(mail.getRecipients(Message.RecipientType.CC)));
        assertEquals(true, GreenMailUtil.getBody(mail).contains("Please approve <b>PO-1</b>"));
    }
}
