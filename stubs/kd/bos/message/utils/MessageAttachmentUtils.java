// Stand-in for the platform's attachment store: a failed e-mail's attachments are kept as files
// in the folder that the setting "msg.attachment.dir" names (the temp folder by default), and
// their paths stand in the message's params under attachmentUrls, beside attachmentNames.
package kd.bos.message.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageAttachmentUtils {
    private static Path folder() throws IOException {
        Path dir = Paths.get(System.getProperty("msg.attachment.dir", System.getProperty("java.io.tmpdir")),
                "msg-attachments");
        return Files.createDirectories(dir);
    }

    /** Writes the attachments to files and gives their paths, in the order of the names. */
    public static List<String> putAttachmentData(MessageInfo message) {
        List<String> urls = new ArrayList<>();
        List<byte[]> data = message.getAttachment().getAttachments();
        try {
            for (int i = 0; i < data.size(); i++) {
                Path file = folder().resolve(message.getChannelMsgId() + "_" + i);
                Files.write(file, data.get(i));
                urls.add(file.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return urls;
    }

    /** Reads the files back into the message's attachment. */
    @SuppressWarnings("unchecked")
    public static void downloadAttachmentData(MessageInfo message) {
        List<byte[]> data = new ArrayList<>();
        try {
            for (Object url : (List<Object>) message.getParams().get("attachmentUrls")) {
                data.add(Files.readAllBytes(Paths.get(url.toString())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MessageAttachment attachment = new MessageAttachment();
        attachment.setAttachmentNames((List<String>) message.getParams().get("attachmentNames"));
        attachment.setAttachments(data);
        message.setAttachment(attachment);
    }

    @SuppressWarnings("unchecked")
    public static void deleteAttachmentData(MessageInfo message) {
        try {
            for (Object url : (List<Object>) message.getParams().get("attachmentUrls")) {
                Files.deleteIfExists(Paths.get(url.toString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
