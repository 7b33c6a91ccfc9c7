package org.enhydra.shark.instancepersistence.data;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stands in for the workflow engine's data object of a row of SHKActivityData.
 */
public class ActivityDataDO extends VariableDataDO {
    protected boolean isResult;

    public ActivityDataDO(ActivityDO activity, String varId, int ordNo) throws SQLException {
        super(activity, varId, ordNo);
    }

    ActivityDataDO(ResultSet rs) throws SQLException {
        super(rs, "Activity");
        isResult = rs.getBoolean("IsResult");
    }

    // Declared here, not inherited, so that an execution pointcut on this class matches it
    @Override
    public void save(boolean b) throws SQLException {
        write("SHKActivityData", "Activity", Map.of("IsResult", isResult));
    }

    public BigDecimal oid_getActivity() { return parent; }

    public boolean getIsResult() { return isResult; }
}
