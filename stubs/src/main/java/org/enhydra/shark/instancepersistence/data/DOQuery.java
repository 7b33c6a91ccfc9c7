/*
 * Runs one fixed SELECT with one parameter, where real DODS queries build their WHERE clause from
 * the setQuery calls.
 */
package org.enhydra.shark.instancepersistence.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;

/**
 * Stands in for the workflow engine's queries: one SELECT with one parameter, its rows loaded as
 * data objects in query order.
 */
public abstract class DOQuery<T> {
    private final String sql;
    private final IntFunction<T[]> newArray;
    private Object param;

    DOQuery(String sql, IntFunction<T[]> newArray) {
        this.sql = sql;
        this.newArray = newArray;
    }

    void setParam(Object param) {
        this.param = param;
    }

    abstract T load(ResultSet rs) throws SQLException;

    public T[] getDOArray() throws SQLException {
        List<T> rows = new ArrayList<>();
        try (Connection c = DODSPersistentManager.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(load(rs));
            }
        }
        return rows.toArray(newArray.apply(0));
    }
}
