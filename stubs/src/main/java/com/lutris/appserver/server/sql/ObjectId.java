package com.lutris.appserver.server.sql;

import java.math.BigDecimal;

/**
 * Stands in for the workflow engine's persistence layer: the object id of a stored row.
 */
public class ObjectId {
    private final BigDecimal value;

    public ObjectId(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
