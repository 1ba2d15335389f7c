// Stand-in for the platform's WeCom message bean; msgType "todo" marks a to-do.
package kd.bos.message.api;

import java.util.Map;

public class WeixinqyMessageInfo {
    private Long msgId;
    private String userIds;
    private String title;
    private String content;
    private String msgUrl;
    private String msgType;
    private boolean linkMsg;
    private Map<String, Object> params;

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMsgUrl() {
        return msgUrl;
    }

    public void setMsgUrl(String msgUrl) {
        this.msgUrl = msgUrl;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public boolean isLinkMsg() {
        return linkMsg;
    }

    public void setLinkMsg(boolean linkMsg) {
        this.linkMsg = linkMsg;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
