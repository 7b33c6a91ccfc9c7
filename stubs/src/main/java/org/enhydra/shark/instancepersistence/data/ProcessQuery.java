package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's query of SHKProcesses by Id.
 */
public class ProcessQuery extends DOQuery<ProcessDO> {
    public ProcessQuery() {
        super("SELECT oid, version FROM SHKProcesses WHERE Id = ?", ProcessDO[]::new);
    }

    public void setQueryId(String id) { setParam(id); }

    @Override
    ProcessDO load(ResultSet rs) throws SQLException { return new ProcessDO(rs); }
}
