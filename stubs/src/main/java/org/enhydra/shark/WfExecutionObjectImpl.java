package org.enhydra.shark;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.instancepersistence.DODSPersistentManager;
import org.enhydra.shark.instancepersistence.data.BaseDO;
import org.enhydra.shark.instancepersistence.data.VariableDataDO;

/**
 * Stands in for the workflow engine's process or activity: keeps its variables and writes the ones
 * marked to persist, one row a value, a list one row an element with OrdNo its position.
 */
public abstract class WfExecutionObjectImpl<D extends VariableDataDO> {
    static final DODSPersistentManager persistence = new DODSPersistentManager();

    final String key;
    final Set<String> variableIdsToPersist = new HashSet<>();

    WfExecutionObjectImpl(String key) {
        this.key = key;
    }

    void setVariables(Map<String, Object> context, Map<String, ?> values) {
        context.putAll(values);
        variableIdsToPersist.addAll(values.keySet());
    }

    void persistVariables(BaseDO owner, Map<String, Object> context) throws SQLException {
        for (String varId : variableIdsToPersist) {
            Object value = context.get(varId);
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                D[] rows = storedRows(varId);
                for (int i = 0; i < list.size(); i++) {
                    write(i < rows.length ? rows[i] : create(owner, varId, i), list.get(i));
                }
            } else {
                D row = storedRow(varId);
                write(row != null ? row : create(owner, varId, 0), value);
            }
        }
        variableIdsToPersist.clear();
    }

    private void write(D row, Object value) throws SQLException {
        row.setValue(value);
        row.save(true);
    }

    protected abstract D storedRow(String varId) throws SQLException;

    protected abstract D[] storedRows(String varId) throws SQLException;

    protected abstract D create(BaseDO owner, String varId, int ordNo) throws SQLException;
}
