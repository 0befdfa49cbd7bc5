package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's tenant-database connections: an H2 in-memory database holding the
 * host tables of the data file ("$tables"), created afresh for each connection.
 */
public class MCDBUtil {

    public static Connection getConnection(Account account, Properties properties) throws SQLException {
        Connection con = DriverManager.getConnection(properties.getProperty("url"));
        for (Map.Entry<String, List<Map<String, Object>>> table : MemoryStore.getRawTables().entrySet()) {
            Set<String> columns = new LinkedHashSet<>();
            table.getValue().forEach(row -> columns.addAll(row.keySet()));
            List<String> defs = new ArrayList<>();
            // Every column is varchar and every value its toString text here, so numbers compare
            // and sort as text, unlike typed tenant-database columns.
            columns.forEach(c -> defs.add(c + " varchar"));
            try (Statement st = con.createStatement()) {
                st.execute("drop table if exists " + table.getKey());
                st.execute("create table " + table.getKey() + " (" + String.join(", ", defs) + ")");
            }
            String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
            try (PreparedStatement insert = con.prepareStatement("insert into " + table.getKey() + " (" + String.join(", ", columns) + ") values (" + marks + ")")) {
                for (Map<String, Object> row : table.getValue()) {
                    int i = 1;
                    for (String column : columns) {
                        Object value = row.get(column);
                        insert.setString(i++, value == null ? null : value.toString());
                    }
                    insert.executeUpdate();
                }
            }
        }
        return con;
    }
}
