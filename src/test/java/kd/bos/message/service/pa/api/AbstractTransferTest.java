/*
 * Tests AbstractTransfer's push step with a minimal message subclass and a transfer that posts
 * JSON to a path on a local Endpoint. pushMessage returns null on success and a text reason when
 * the message is null or not ready, and isSucceed reports whether the post went through.
 */
package kd.bos.message.service.pa.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.service.TestSupport.Endpoint;
import kd.bos.message.service.TestSupport.Request;

class AbstractTransferTest {
    private final Endpoint xt = new Endpoint();

    @AfterEach
    void stop() {
        xt.close();
    }

    /**
     * Ready only once title is set; the tests set the private field directly.
     */
    public static class Notice extends AbstractMessage {
        private String title;

        public String getTitle() {
            return title;
        }

        @Override
        public boolean hasReady() {
            return title != null;
        }
    }

    /**
     * An inner class, so it can read the per-test endpoint's URL; path picks which registered
     * answer serves the post.
     */
    private class Transfer extends AbstractTransfer {
        private final String path;

        Transfer(AbstractMessage message, String path) {
            super(message);
            this.path = path;
        }

        @Override
        protected String getConnectServerURL() {
            return xt.url() + path;
        }

        @Override
        protected String getConnectContentType() {
            return "application/json;charset=UTF-8";
        }
    }

    @Test
    void pushMessagePostsTheMessageJson() {
        xt.answer("/push", "{}");
        Notice notice = new Notice();
        notice.title = "审批通知";
        Transfer transfer = new Transfer(notice, "/push");

        // Success gives null, and the post body is the message serialized as JSON with its title.
        assertNull(transfer.pushMessage());

        assertEquals(true, transfer.isSucceed());
        Request request = xt.to("/push").get(0);
        assertEquals("审批通知", JSONObject.parseObject(request.body).getString("title"));
        assertEquals("application/json;charset=UTF-8", request.header("Content-Type"));

        // A path with no registered answer leaves isSucceed false.
        Transfer missing = new Transfer(notice, "/nowhere");
        missing.pushMessage();
        assertEquals(false, missing.isSucceed());
    }

    @Test
    void unreadyOrMissingMessagesAreNotSent() {
        Transfer unready = new Transfer(new Notice(), "/push");
        assertEquals("message object was not ready", unready.pushMessage());
        assertEquals(false, unready.isSucceed());
        // Neither an unready message nor a null one reaches the endpoint, and each returns its own
        // reason text.
        assertEquals("message object was not initialized", new Transfer(null, "/push").pushMessage());
        assertEquals(0, xt.requests.size());
    }
}
