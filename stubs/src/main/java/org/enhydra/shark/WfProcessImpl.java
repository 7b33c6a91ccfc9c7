/*
 * Keeps only the process's variables and its row; the engine's real process also runs its states
 * and activities, which this stub lacks.
 */
package org.enhydra.shark;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle;
import org.enhydra.shark.instancepersistence.data.BaseDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.instancepersistence.data.ProcessDataDO;

/**
 * Stands in for the workflow engine's process: a row of SHKProcesses and its variables in
 * SHKProcessData.
 */
public class WfProcessImpl extends WfExecutionObjectImpl<ProcessDataDO> {
    final ProcessDefinition definition;
    final Map<String, Object> processContext = new HashMap<>();

    public WfProcessImpl(ProcessDefinition definition, String key) throws SQLException {
        super(key);
        this.definition = definition;
        ProcessDO.create(key);
    }

    public void setProcessVariables(WMSessionHandle shandle, Map<String, ?> values) {
        setVariables(processContext, values);
    }

    public void persistProcessContext(WMSessionHandle shandle) throws SQLException {
        persistVariables(persistence.getPersistedProcessObject(key), processContext);
    }

    @Override
    protected ProcessDataDO storedRow(String varId) throws SQLException {
        return persistence.getPersistedProcessVariableObject(key, varId);
    }

    @Override
    protected ProcessDataDO[] storedRows(String varId) throws SQLException {
        return persistence.getPersistedProcessVariableObjects(key, varId);
    }

    @Override
    protected ProcessDataDO create(BaseDO owner, String varId, int ordNo) throws SQLException {
        return new ProcessDataDO((ProcessDO) owner, varId, ordNo);
    }
}
