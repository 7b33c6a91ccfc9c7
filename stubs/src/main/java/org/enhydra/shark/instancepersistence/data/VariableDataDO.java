package org.enhydra.shark.instancepersistence.data;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the workflow engine's data objects of variable rows (SHKActivityData,
 * SHKProcessData): one value, kept in the column of its type. Type codes: 0 boolean, 1 long,
 * 2 double, 3 string, 4 date.
 */
public abstract class VariableDataDO extends BaseDO {
    static final short BOOLEAN = 0, LONG = 1, DOUBLE = 2, STRING = 3, DATE = 4;

    protected final BigDecimal parent;
    protected final String variableDefinitionId;
    protected short variableType;
    protected byte[] variableValue;
    protected String variableValueXML;
    protected String variableValueVCHAR;
    protected double variableValueDBL;
    protected long variableValueLONG;
    protected Timestamp variableValueDATE;
    protected boolean variableValueBOOL;
    protected final int ordNo;
    protected final BigDecimal cnt;

    protected VariableDataDO(BaseDO parentDO, String varId, int ordNo) throws SQLException {
        parent = parentDO.get_OId().toBigDecimal();
        variableDefinitionId = varId;
        this.ordNo = ordNo;
        cnt = oid.toBigDecimal();
    }

    protected VariableDataDO(ResultSet rs, String parentColumn) throws SQLException {
        super(rs);
        parent = rs.getBigDecimal(parentColumn);
        variableDefinitionId = rs.getString("VariableDefinitionId");
        variableType = rs.getShort("VariableType");
        variableValue = rs.getBytes("VariableValue");
        variableValueXML = rs.getString("VariableValueXML");
        variableValueVCHAR = rs.getString("VariableValueVCHAR");
        variableValueDBL = rs.getDouble("VariableValueDBL");
        variableValueLONG = rs.getLong("VariableValueLONG");
        variableValueDATE = rs.getTimestamp("VariableValueDATE");
        variableValueBOOL = rs.getBoolean("VariableValueBOOL");
        ordNo = rs.getInt("OrdNo");
        cnt = rs.getBigDecimal("CNT");
    }

    /** The value's class picks the type; any other value, null included, is kept as a string. */
    public void setValue(Object value) {
        // Picks the column from the value's class, where real DODS data objects have one setter
        // for each column.
        variableValueVCHAR = null;
        variableValueDATE = null;
        if (value instanceof Boolean) {
            variableType = BOOLEAN;
            variableValueBOOL = (Boolean) value;
        } else if (value instanceof Long || value instanceof Integer) {
            variableType = LONG;
            variableValueLONG = ((Number) value).longValue();
        } else if (value instanceof Double) {
            variableType = DOUBLE;
            variableValueDBL = (Double) value;
        } else if (value instanceof Date) {
            variableType = DATE;
            variableValueDATE = new Timestamp(((Date) value).getTime());
        } else {
            variableType = STRING;
            variableValueVCHAR = value == null ? null : value.toString();
        }
        dirty = true;
    }

    public abstract void save(boolean b) throws SQLException;

    /**
     * Writes this row to table: INSERT when virgin, else UPDATE of the version it was loaded with.
     * own holds the columns of the subclass's own.
     */
    protected void write(String table, String parentColumn, Map<String, Object> own) throws SQLException {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("VariableValue", variableValue);
        cols.put("VariableValueXML", variableValueXML);
        cols.put("VariableValueVCHAR", variableValueVCHAR);
        cols.put("VariableValueDBL", variableType == DOUBLE ? variableValueDBL : null);
        cols.put("VariableValueLONG", variableType == LONG ? variableValueLONG : null);
        cols.put("VariableValueDATE", variableValueDATE);
        cols.put("VariableValueBOOL", variableType == BOOLEAN ? variableValueBOOL : null);
        cols.putAll(own);
        if (persistent) {
            List<Object> params = new ArrayList<>();
            params.add(get_NewVersion());
            params.addAll(cols.values());
            params.add(oid.toBigDecimal());
            params.add(version);
            String sql = "UPDATE " + table + " SET version=?, " + String.join("=?, ", cols.keySet())
                    + "=? WHERE oid=? AND version=?";
            if (execute(sql, params.toArray()) == 0) {
                throw new SQLException(table + " row " + oid + " is no longer at version " + version);
            }
            version++;
        } else {
            cols.put(parentColumn, parent);
            cols.put("VariableDefinitionId", variableDefinitionId);
            cols.put("VariableType", variableType);
            cols.put("OrdNo", ordNo);
            cols.put("CNT", cnt);
            cols.put("oid", oid.toBigDecimal());
            cols.put("version", version);
            execute("INSERT INTO " + table + " (" + String.join(", ", cols.keySet()) + ") VALUES (?"
                    + ", ?".repeat(cols.size() - 1) + ")", cols.values().toArray());
            persistent = true;
        }
        dirty = false;
    }

    public String getVariableDefinitionId() { return variableDefinitionId; }

    public short getVariableType() { return variableType; }

    public byte[] getVariableValue() { return variableValue; }

    public String getStringVariableValueXML() { return variableValueXML; }

    public String getVariableValueVCHAR() { return variableValueVCHAR; }

    public double getVariableValueDBL() { return variableValueDBL; }

    public long getVariableValueLONG() { return variableValueLONG; }

    public Timestamp getVariableValueDATE() { return variableValueDATE; }

    public boolean getVariableValueBOOL() { return variableValueBOOL; }

    public int getOrdNo() { return ordNo; }

    public BigDecimal getCNT() { return cnt; }
}
