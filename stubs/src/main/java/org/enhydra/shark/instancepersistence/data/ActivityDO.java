package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's data object of a row of SHKActivities.
 */
public class ActivityDO extends BaseDO {
    private ActivityDO() throws SQLException {}

    ActivityDO(ResultSet rs) throws SQLException {
        super(rs);
    }

    public static ActivityDO create(String id) throws SQLException {
        ActivityDO act = new ActivityDO();
        act.insertEntity("SHKActivities", id);
        return act;
    }
}
