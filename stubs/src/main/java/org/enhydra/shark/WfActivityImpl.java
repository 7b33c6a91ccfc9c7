/*
 * Keeps only the activity's variables and its row; the engine's real activity also runs its states
 * and work, which this stub lacks.
 */
package org.enhydra.shark;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfmc.wapi.WMSessionHandle;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ActivityDataDO;
import org.enhydra.shark.instancepersistence.data.BaseDO;

/**
 * Stands in for the workflow engine's activity: a row of SHKActivities and its variables in
 * SHKActivityData.
 */
public class WfActivityImpl extends WfExecutionObjectImpl<ActivityDataDO> {
    private final WfProcessImpl process;
    final Map<String, Object> activitiesProcessContext = new HashMap<>();

    public WfActivityImpl(WfProcessImpl process, String key) throws SQLException {
        super(key);
        this.process = process;
        ActivityDO.create(key);
    }

    public void setActivityVariables(WMSessionHandle shandle, Map<String, ?> values) {
        setVariables(activitiesProcessContext, values);
    }

    public void persistActivityContext(WMSessionHandle shandle) throws SQLException {
        persistVariables(persistence.getPersistedActivityObject(key), activitiesProcessContext);
    }

    private ProcessDefinition getProcessDefinition(WMSessionHandle shandle) {
        return process.definition;
    }

    @Override
    protected ActivityDataDO storedRow(String varId) throws SQLException {
        return persistence.getPersistedActivityVariableObject(key, varId);
    }

    @Override
    protected ActivityDataDO[] storedRows(String varId) throws SQLException {
        return persistence.getPersistedActivityVariableObjects(key, varId);
    }

    @Override
    protected ActivityDataDO create(BaseDO owner, String varId, int ordNo) throws SQLException {
        return new ActivityDataDO((ActivityDO) owner, varId, ordNo);
    }
}
