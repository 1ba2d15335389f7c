/*
 * Holds one outgoing mail's settings: the message given at construction, which cannot be replaced,
 * and the SMTP, sender and option values filled in afterwards through setters. Every field but the
 * message starts as null or false until a setter changes it, and nothing here checks or combines
 * the values. toString gives a log line of the connection settings.
 */
package kd.bos.message.service.pa.message;

import kd.bos.message.api.EmailInfo;

/**
 * 邮件发送参数 <br>
 * One mail to send: the channel's SMTP settings and the message.
 */
public class EmailParameter {

    /**
     * Fixed at construction; every other field is mutable and set one by one before sending.
     */
    private final EmailInfo emailInfo;
    /**
     * Defaults to false, as do the two flags below, until a setter changes it.
     */
    private boolean auth;
    private String smtpProtocol;
    private String smtpHost;
    /**
     * Kept as text, not a number, so whatever the channel settings hold is passed on unparsed;
     * null until set.
     */
    private String smtpPort;
    private String username;
    private String password;
    private String fromAccount;
    private String fromUsername;
    private String domain;
    private String config;
    private boolean sendAllPhoneAndEmail;
    private boolean imageEmbedMode;

    public EmailParameter(EmailInfo emailInfo) {
        this.emailInfo = emailInfo;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getSmtpProtocol() {
        return smtpProtocol;
    }

    public void setSmtpProtocol(String smtpProtocol) {
        this.smtpProtocol = smtpProtocol;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isSendAllPhoneAndEmail() {
        return sendAllPhoneAndEmail;
    }

    public void setSendAllPhoneAndEmail(boolean sendAllPhoneAndEmail) {
        this.sendAllPhoneAndEmail = sendAllPhoneAndEmail;
    }

    public boolean isImageEmbedMode() {
        return imageEmbedMode;
    }

    public void setImageEmbedMode(boolean imageEmbedMode) {
        this.imageEmbedMode = imageEmbedMode;
    }

    /**
     * Logged before sending, so the password is left out.
     */
    @Override
    public String toString() {
        // Besides the password, the sender name, domain, config and both flags are also left out;
        // a field never set prints as null.
        return "EmailParameter[smtpHost=" + smtpHost + ", smtpPort=" + smtpPort + ", smtpProtocol=" + smtpProtocol
                + ", auth=" + auth + ", username=" + username + ", fromAccount=" + fromAccount + "]";
    }
}
