// Stand-in for the platform's DingTalk work-notice bean; userIds is DingTalk's comma-separated list.
package kd.bos.message.api;

public class DingdingMessageInfo {
    private String userIds;
    private String title;
    private String content;
    private String msgUrl;
    private boolean linkMsg;
    private boolean openInDing;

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

    public boolean isLinkMsg() {
        return linkMsg;
    }

    public void setLinkMsg(boolean linkMsg) {
        this.linkMsg = linkMsg;
    }

    public boolean isOpenInDing() {
        return openInDing;
    }

    public void setOpenInDing(boolean openInDing) {
        this.openInDing = openInDing;
    }
}
