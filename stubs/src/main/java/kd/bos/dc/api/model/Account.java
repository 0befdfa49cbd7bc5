package kd.bos.dc.api.model;

/**
 * Stand-in of the platform's data-centre account.
 */
public class Account {

    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
