package org.enhydra.shark;

import java.util.Map;

/**
 * Stands in for the workflow engine's process definition: the variables that its processes have,
 * by id, with their initial values.
 */
public class ProcessDefinition {
    private final Map<String, Object> variables;

    public ProcessDefinition(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Map<String, Object> getAllVariables() {
        return variables;
    }
}
