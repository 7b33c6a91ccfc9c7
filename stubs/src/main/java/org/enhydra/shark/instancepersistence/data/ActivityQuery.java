package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's query of SHKActivities by Id.
 */
public class ActivityQuery extends DOQuery<ActivityDO> {
    public ActivityQuery() {
        super("SELECT oid, version FROM SHKActivities WHERE Id = ?", ActivityDO[]::new);
    }

    public void setQueryId(String id) { setParam(id); }

    @Override
    ActivityDO load(ResultSet rs) throws SQLException { return new ActivityDO(rs); }
}
