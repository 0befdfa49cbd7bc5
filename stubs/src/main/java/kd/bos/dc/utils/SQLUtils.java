package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in of the platform's JDBC helpers.
 */
public class SQLUtils {

    public static void cleanup(ResultSet rs, Statement st, Connection con) {
        for (AutoCloseable c : new AutoCloseable[]{rs, st, con}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
                // closing is best effort, as on the platform
            }
        }
    }
}
