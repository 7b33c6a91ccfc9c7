package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's query of a process's SHKProcessData rows, a list's elements
 * in order.
 */
public class ProcessDataQuery extends DOQuery<ProcessDataDO> {
    public ProcessDataQuery() {
        super("SELECT * FROM SHKProcessData WHERE Process = ? ORDER BY VariableDefinitionId, OrdNo",
                ProcessDataDO[]::new);
    }

    public void setQueryProcess(ProcessDO process) { setParam(process.get_OId().toBigDecimal()); }

    @Override
    ProcessDataDO load(ResultSet rs) throws SQLException { return new ProcessDataDO(rs); }
}
