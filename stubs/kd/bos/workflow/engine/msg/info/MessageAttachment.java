// Stand-in for the platform's message attachments: names paired by index with their bytes.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageAttachment {
    private List<String> attachmentNames;
    private List<byte[]> attachments;

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }
}
