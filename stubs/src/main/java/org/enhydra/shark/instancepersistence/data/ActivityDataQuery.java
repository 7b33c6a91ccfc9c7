package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's query of an activity's SHKActivityData rows, a list's
 * elements in order.
 */
public class ActivityDataQuery extends DOQuery<ActivityDataDO> {
    public ActivityDataQuery() {
        super("SELECT * FROM SHKActivityData WHERE Activity = ? ORDER BY VariableDefinitionId, OrdNo",
                ActivityDataDO[]::new);
    }

    public void setQueryActivity(ActivityDO activity) { setParam(activity.get_OId().toBigDecimal()); }

    @Override
    ActivityDataDO load(ResultSet rs) throws SQLException { return new ActivityDataDO(rs); }
}
