/*
 * Resolves sender settings for email messages. When the params name the "email" channel and carry
 * a Long senderId, it loads that bos_user row and copies its email and default-language name into
 * a ChannelRuntimeConfig. Every other case, including a query that finds no row or throws, yields
 * null, so callers must treat null as meaning no sender settings.
 */
package kd.bos.message.service.handler.config;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SuppressWarnings("all")
@SdkPublic
public class DyanmicChannelConfig {

    private Log logger = LogFactory.getLog(this.getClass());


    /**
     * Any exception, such as a senderId that is not a Long or a channel value that is not a
     * String, is logged at info level and turns into null.
     */
    public ChannelRuntimeConfig getChannelRuntimeConfig(Map<String, Object> params) {
        try {
            if (params.get("channel") == null
                    || !((String) params.get("channel")).equals("email")) {
                return null;
            }
            if (params.get("senderId") == null)
                return null;

            final Long senderId = (Long) params.get("senderId");
            final QFilter[] filters = new QFilter[]{new QFilter("id", "=", senderId)};
            ORM orm = ORM.create();
            // Multi-language loading makes name arrive as an ILocaleString, whose default item
            // becomes the sender name.
            orm.hint().setLoadMultiLang(true);
            DynamicObjectCollection dys = orm.query("bos_user", "id, name, email", filters);
            DynamicObject[] users = dys.toArray(new DynamicObject[dys.size()]);
            if (users == null || users.length == 0) return null;
            final DynamicObject user = users[0];
            final ILocaleString name = user.getLocaleString("name");
            ChannelRuntimeConfig channelRuntimeConfig = new ChannelRuntimeConfig();
            channelRuntimeConfig.setFromAccount(user.getString("email"));
            channelRuntimeConfig.setFromUserName(name.getDefaultItem());
            return channelRuntimeConfig;
        } catch (Exception e) {
            logger.info(String.format("get channelRuntimeConfig is error[%s]", e.getMessage()));
        }
        return null;
    }

}
