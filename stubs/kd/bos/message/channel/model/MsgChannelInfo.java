// Stand-in for the platform's message-channel settings; name holds the channel's names as JSON
// text (language to name), config and mobileappconfig hold JSON text.
package kd.bos.message.channel.model;

public class MsgChannelInfo {
    private String agentid;
    private String appkey;
    private String appsecret;
    private String category;
    private String clientid;
    private String clientsecret;
    private String config;
    private String corpid;
    private String domain;
    private String fromaccount;
    private String fromusername;
    private String mobileappconfig;
    private String name;
    private String newSmsProvider;
    private String password;
    private String serviceclass;
    private String smsProvider;
    private String smsapiurl;
    private String smscode;
    private String smtphost;
    private String smtpport;
    private String username;
    private String weiGouTongClientId;
    private String weiGouTongClientSecret;
    private String weiGouTongExtNo;
    private String weiGouTongSmsApiUrl;

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFromaccount() {
        return fromaccount;
    }

    public void setFromaccount(String fromaccount) {
        this.fromaccount = fromaccount;
    }

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
    }

    public String getMobileappconfig() {
        return mobileappconfig;
    }

    public void setMobileappconfig(String mobileappconfig) {
        this.mobileappconfig = mobileappconfig;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewSmsProvider() {
        return newSmsProvider;
    }

    public void setNewSmsProvider(String newSmsProvider) {
        this.newSmsProvider = newSmsProvider;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServiceclass() {
        return serviceclass;
    }

    public void setServiceclass(String serviceclass) {
        this.serviceclass = serviceclass;
    }

    public String getSmsProvider() {
        return smsProvider;
    }

    public void setSmsProvider(String smsProvider) {
        this.smsProvider = smsProvider;
    }

    public String getSmsapiurl() {
        return smsapiurl;
    }

    public void setSmsapiurl(String smsapiurl) {
        this.smsapiurl = smsapiurl;
    }

    public String getSmscode() {
        return smscode;
    }

    public void setSmscode(String smscode) {
        this.smscode = smscode;
    }

    public String getSmtphost() {
        return smtphost;
    }

    public void setSmtphost(String smtphost) {
        this.smtphost = smtphost;
    }

    public String getSmtpport() {
        return smtpport;
    }

    public void setSmtpport(String smtpport) {
        this.smtpport = smtpport;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWeiGouTongClientId() {
        return weiGouTongClientId;
    }

    public void setWeiGouTongClientId(String weiGouTongClientId) {
        this.weiGouTongClientId = weiGouTongClientId;
    }

    public String getWeiGouTongClientSecret() {
        return weiGouTongClientSecret;
    }

    public void setWeiGouTongClientSecret(String weiGouTongClientSecret) {
        this.weiGouTongClientSecret = weiGouTongClientSecret;
    }

    public String getWeiGouTongExtNo() {
        return weiGouTongExtNo;
    }

    public void setWeiGouTongExtNo(String weiGouTongExtNo) {
        this.weiGouTongExtNo = weiGouTongExtNo;
    }

    public String getWeiGouTongSmsApiUrl() {
        return weiGouTongSmsApiUrl;
    }

    public void setWeiGouTongSmsApiUrl(String weiGouTongSmsApiUrl) {
        this.weiGouTongSmsApiUrl = weiGouTongSmsApiUrl;
    }
}
