// Stand-in for the platform's data-center account.
package kd.bos.dc.api.model;

public class Account {
    private final String accountNumber;

    public Account(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }
}
