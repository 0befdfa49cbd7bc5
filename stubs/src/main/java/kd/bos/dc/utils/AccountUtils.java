package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in of the platform's account helpers: each account's database is an H2 in-memory one.
 */
public class AccountUtils {

    public static Account getAccountById(String accountId) {
        return new Account(accountId);
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties properties = new Properties();
        properties.setProperty("url", "jdbc:h2:mem:" + account.getAccountId() + ";DB_CLOSE_DELAY=-1");
        return properties;
    }
}
