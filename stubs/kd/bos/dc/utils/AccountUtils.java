// Stand-in for the platform's account lookup. An account's number is the setting
// "account.<id>.number", or the id itself when that is not set.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        return new Account(System.getProperty("account." + accountId + ".number", accountId));
    }
}
