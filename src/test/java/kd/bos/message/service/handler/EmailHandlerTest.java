/*
 * Drives EmailHandler.sendEmail end to end against an in-process GreenMail SMTP server and checks
 * the MIME messages that server actually receives. Each test gets a fresh server on a free port.
 * The channel helper then writes an email channel config pointing at that port through
 * TestSupport.channels, and a test may call it again to switch options before sending. EmailInfo
 * objects built by the email helper carry receivers, title and HTML content. Assertions read
 * recipients, headers, body parts and stored message counts back from the server.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.TestSupport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EmailHandlerTest {
    /**
     * Recreated before and stopped after every test, so received-message counts start at zero each
     * time.
     */
    private GreenMail smtp;

    @BeforeEach
    void start() {
        // Port 0 with dynamicPort lets GreenMail bind a free port; channel() reads that port back,
        // so the server has to be started before the config is written.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // Default channel for every test: login authentication off and an empty extra config.
        channel("\"auth\":false", "");
    }

    @AfterEach
    void stop() {
        smtp.stop();
    }

    /**
     * Both arguments are pasted raw between the braces of the mobileappconfig and config objects,
     * so each must be a JSON member list or empty; for example "auth":false yields mobileappconfig
     * {"auth":false}.
     */
    private void channel(String mobileAppConfig, String config) {
        TestSupport.channels("{\"email\":{\"smtphost\":\"127.0.0.1\",\"smtpport\":\"" + smtp.getSmtp().getPort()
                + "\",\"fromaccount\":\"center@example.com\",\"fromusername\":\"Center\",\"username\":\"center\","
                + "\"password\":\"secret\",\"mobileappconfig\":{" + mobileAppConfig + "},\"config\":{" + config + "}}}");
    }

    /**
     * With no arguments the receiver list is empty, which the no-receiver test relies on.
     */
    private static EmailInfo email(String... receivers) {
        EmailInfo info = new EmailInfo();
        info.setReceiver(Arrays.asList(receivers));
        info.setTitle("Approval");
        info.setContent("Please approve <b>PO-1</b>");
        return info;
    }

    @Test
    void sendEmailDeliversToEveryReceiverOnce() throws Exception {
        // Three TO entries with one duplicate, plus one CC and one BCC address.
        EmailInfo info = email("a@example.com", "b@example.com", "a@example.com");
        info.setCopyReceiver(Arrays.asList("c@example.com"));
        info.setSecretReceiver(Arrays.asList("d@example.com"));

        Map<String, Object> result = EmailHandler.sendEmail(info);

        assertEquals(true, result.get("result"), String.valueOf(result));
        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail stores one copy per delivered recipient, so 4 means the two TO addresses, the
        // CC and the BCC each got the mail once and the repeated TO address was dropped.
        assertEquals(4, received.length);
        MimeMessage mail = received[0];
        assertEquals("Approval", mail.getSubject());
        assertEquals("[Center <center@example.com>]", Arrays.toString(mail.getFrom()));
        Address[] to = mail.getRecipients(Message.RecipientType.TO);
        // The TO header keeps the two distinct addresses in the order they were first given.
        assertEquals("[a@example.com, b@example.com]", Arrays.toString(to));
        assertEquals("[c@example.com]", Arrays.toString(mail.getRecipients(Message.RecipientType.CC)));
        assertEquals(true, GreenMailUtil.getBody(mail).contains("Please approve <b>PO-1</b>"));
    }

    @Test
    void sendAllKeepsRepeatedAddressesAndTextStaysText() throws Exception {
        // The blank and null entries are dropped, while with the sendAll flag true the repeated
        // address is kept, giving 2 TO recipients.
        EmailInfo info = email("a@example.com", " ", null, "a@example.com");
        info.setContentMimeType("text");
        EmailHandler.sendEmail(info, true);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
        // Content type text makes the body part text/plain, yet the message itself is still
        // multipart.
        assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(0).getContentType().startsWith("text/plain"));
    }

    @Test
    void attachmentsArriveOnlyWhenNamesPairWithFiles() throws Exception {
        EmailInfo info = email("a@example.com");
        // The middle attachment is an empty byte array and is left out, so three attachments with
        // three names give the body plus two parts.
        info.setAttachments(Arrays.asList("one".getBytes(), new byte[0], "three".getBytes()));
        info.setAttachmentNames(Arrays.asList("报告.txt", "empty.txt", "c.txt"));
        EmailHandler.sendEmail(info);
        MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        assertEquals(3, parts.getCount());
        // The non-ASCII file name is MIME-encoded in the header and has to be decoded before
        // comparing.
        assertEquals("报告.txt", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
        assertEquals("three", GreenMailUtil.getBody(parts.getBodyPart(2)));

        // One name for three attachments no longer pairs up, so no attachment is added and only
        // the body part remains.
        info.setAttachmentNames(Arrays.asList("only-one.txt"));
        EmailHandler.sendEmail(info);
        assertEquals(1, ((MimeMultipart) smtp.getReceivedMessages()[1].getContent()).getCount());
    }

    @Test
    void embedModeTurnsBase64ImagesIntoInlineParts() throws Exception {
        // Image embedding is switched on through mobileappconfig, not through the extra config.
        channel("\"auth\":false,\"imageembedmode\":true", "");
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUg==";
        EmailInfo info = email("a@example.com");
        // Same data as png but split by a CRLF inside the base64 text.
        String wrapped = "data:image/png;base64,iVBORw0KGgoA\r\nAAANSUhEUg==";
        info.setContent("<p><img src=\"" + png + "\"/><img src='" + png + "'><img src=\"" + wrapped + "\" alt=\"x\"></p>");
        info.setAttachments(Arrays.asList("file".getBytes()));
        info.setAttachmentNames(Arrays.asList("f.txt"));

        assertEquals(true, EmailHandler.sendEmail(info).get("result"));

        MimeMultipart mixed = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        // The top level holds the related body and the one file attachment.
        assertEquals(2, mixed.getCount());
        MimeMultipart related = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(related.getContentType().startsWith("multipart/related"));
        // HTML plus two images: the two identical data URIs, one in double and one in single
        // quotes, share one inline part, while the wrapped copy gets its own.
        assertEquals(3, related.getCount());
        String html = (String) related.getBodyPart(0).getContent();
        MimeBodyPart image = (MimeBodyPart) related.getBodyPart(1);
        // The Content-ID header carries angle brackets; the cid: references in the HTML use the
        // bare id.
        String cid = image.getContentID().replaceAll("[<>]", "");
        MimeBodyPart unwrapped = (MimeBodyPart) related.getBodyPart(2);
        String cid2 = unwrapped.getContentID().replaceAll("[<>]", "");
        // Each src is rewritten in place, keeping its quote style and the other attributes.
        assertEquals("<p><img src=\"cid:" + cid + "\"/><img src='cid:" + cid + "'><img src=\"cid:" + cid2 + "\" alt=\"x\"></p>", html);
        // Both inline parts carry the same body, so the line break inside the wrapped base64 did
        // not change the image data.
        assertEquals(GreenMailUtil.getBody(image), GreenMailUtil.getBody(unwrapped));
        assertEquals("inline", image.getDisposition());
        assertEquals("f.txt", mixed.getBodyPart(1).getFileName());
    }

    @Test
    void smtpPropsAreAddedThenDeleted() throws Exception {
        // addProps puts mail.smtp.from into the session properties, which JavaMail uses as the
        // envelope sender and GreenMail reports as Return-Path.
        channel("\"auth\":false", "\"mailSmtpProps\":{\"addProps\":{\"mail.smtp.from\":\"bounce@example.com\"}}");
        EmailHandler.sendEmail(email("a@example.com"));
        assertEquals("<bounce@example.com>", smtp.getReceivedMessages()[0].getHeader("Return-Path")[0]);

        // deleteProps removes the same key after it was added, so the envelope sender falls back
        // to the channel's from account.
        channel("\"auth\":false", "\"mailSmtpProps\":{\"addProps\":{\"mail.smtp.from\":\"bounce@example.com\"},"
                + "\"deleteProps\":[\"mail.smtp.from\"]}");
        EmailHandler.sendEmail(email("a@example.com"));
        assertEquals("<center@example.com>", smtp.getReceivedMessages()[1].getHeader("Return-Path")[0]);
    }

    @Test
    void noReceiverSendsNothingAndNotifyTypePicksTheChannel() {
        // Only a CC address and no TO receiver: the handler returns code 553 and result false.
        EmailInfo info = email();
        info.setCopyReceiver(Arrays.asList("c@example.com"));
        Map<String, Object> result = EmailHandler.sendEmail(info);
        assertEquals("553", result.get("code"));
        assertEquals(false, result.get("result"));

        // A notify type with no configured channel gives the not-configured description instead of
        // using the email channel.
        assertEquals("发送失败。未配置消息服务，无法发送邮件/短信。", EmailHandler.sendEmail(email("a@example.com"), false, "email2")
                .get("description"));
        // Neither call reaches the server.
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void dynamicConfigTakesTheSenderFromBosUser() throws Exception {
        // dynamicModifyConfig lets params.senderId choose the sender from a saved bos_user record.
        channel("\"auth\":false", "\"dynamicModifyConfig\":true");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 4242L);
        user.set("email", "zhang@example.com");
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "张三");
        name.setItem("en_US", "Zhang");
        user.set("name", name);
        // The saved user has an email and a multilingual name; the From personal name comes from
        // its zh_CN item.
        SaveServiceHelper.save(new DynamicObject[]{user});
        EmailInfo info = email("a@example.com");
        Map<String, Object> params = new HashMap<>();
        params.put("channel", "email");
        params.put("senderId", 4242L);
        info.setParams(params);

        EmailHandler.sendEmail(info);
        // The same params map is reused; an id with no saved user falls back to the channel's own
        // sender.
        params.put("senderId", 4343L);
        EmailHandler.sendEmail(info);

        InternetAddress from = (InternetAddress) smtp.getReceivedMessages()[0].getFrom()[0];
        assertEquals("张三", from.getPersonal());
        assertEquals("zhang@example.com", from.getAddress());
        assertEquals("[Center <center@example.com>]", Arrays.toString(smtp.getReceivedMessages()[1].getFrom()));
    }
}
