/*
 * Carries the sender account and sender display name; DyanmicChannelConfig fills both from a user
 * record for the email channel, and callers get null in other cases.
 */
package kd.bos.message.service.handler.config;

import kd.sdk.annotation.SdkPublic;

@SuppressWarnings("all")
@SdkPublic
public class ChannelRuntimeConfig {

    String fromAccount;

    String fromUserName;


    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;

    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

}
