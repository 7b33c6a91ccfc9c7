package org.enhydra.shark.instancepersistence.data;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stands in for the workflow engine's data object of a row of SHKProcessData.
 */
public class ProcessDataDO extends VariableDataDO {
    public ProcessDataDO(ProcessDO process, String varId, int ordNo) throws SQLException {
        super(process, varId, ordNo);
    }

    ProcessDataDO(ResultSet rs) throws SQLException {
        super(rs, "Process");
    }

    // Declared here, not inherited, so that an execution pointcut on this class matches it
    @Override
    public void save(boolean b) throws SQLException {
        write("SHKProcessData", "Process", Map.of());
    }

    public BigDecimal oid_getProcess() { return parent; }
}
