// Stand-in for the platform's send context: what the message center has already loaded for a
// batch of messages (senders' names by user id, entity types by entity number).
package kd.bos.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;

public class SendMessageContext {
    private final Map<Long, ILocaleString> senderMapping = new HashMap<>();
    private final Map<String, MainEntityType> entityMapping = new HashMap<>();

    public Map<Long, ILocaleString> getSenderMapping() {
        return senderMapping;
    }

    public Map<String, MainEntityType> getEntityMapping() {
        return entityMapping;
    }
}
