package org.enhydra.shark.instancepersistence.data;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the workflow engine's data object of a row of SHKProcesses.
 */
public class ProcessDO extends BaseDO {
    private ProcessDO() throws SQLException {}

    ProcessDO(ResultSet rs) throws SQLException {
        super(rs);
    }

    public static ProcessDO create(String id) throws SQLException {
        ProcessDO proc = new ProcessDO();
        proc.insertEntity("SHKProcesses", id);
        return proc;
    }
}
