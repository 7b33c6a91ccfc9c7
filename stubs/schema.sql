-- Stands in for the workflow engine's tables: the columns that the project's SQL and the engine
-- stand-in use. Loaded by scripts/setup-postgres.sh; safe to load again.
CREATE TABLE IF NOT EXISTS SHKProcesses (
    Id      VARCHAR(100)   NOT NULL UNIQUE,
    oid     DECIMAL(19,0)  PRIMARY KEY,
    version INTEGER        NOT NULL
);

CREATE TABLE IF NOT EXISTS SHKActivities (
    Id      VARCHAR(100)   NOT NULL UNIQUE,
    oid     DECIMAL(19,0)  PRIMARY KEY,
    version INTEGER        NOT NULL
);

CREATE TABLE IF NOT EXISTS SHKActivityData (
    Activity             DECIMAL(19,0)  NOT NULL REFERENCES SHKActivities (oid),
    VariableDefinitionId VARCHAR(100)   NOT NULL,
    VariableType         SMALLINT       NOT NULL,
    VariableValue        BYTEA,
    VariableValueXML     TEXT,
    VariableValueVCHAR   VARCHAR(4000),
    VariableValueDBL     DOUBLE PRECISION,
    VariableValueLONG    BIGINT,
    VariableValueDATE    TIMESTAMP,
    VariableValueBOOL    BOOLEAN,
    IsResult             BOOLEAN        NOT NULL,
    OrdNo                INTEGER        NOT NULL,
    CNT                  DECIMAL(19,0)  NOT NULL,
    oid                  DECIMAL(19,0)  PRIMARY KEY,
    version              INTEGER        NOT NULL
);

CREATE TABLE IF NOT EXISTS SHKProcessData (
    Process              DECIMAL(19,0)  NOT NULL REFERENCES SHKProcesses (oid),
    VariableDefinitionId VARCHAR(100)   NOT NULL,
    VariableType         SMALLINT       NOT NULL,
    VariableValue        BYTEA,
    VariableValueXML     TEXT,
    VariableValueVCHAR   VARCHAR(4000),
    VariableValueDBL     DOUBLE PRECISION,
    VariableValueLONG    BIGINT,
    VariableValueDATE    TIMESTAMP,
    VariableValueBOOL    BOOLEAN,
    OrdNo                INTEGER        NOT NULL,
    CNT                  DECIMAL(19,0)  NOT NULL,
    oid                  DECIMAL(19,0)  PRIMARY KEY,
    version              INTEGER        NOT NULL
);

-- Blocks of object ids (StandardObjectIdAllocator) and of named counters (DODSUtilities):
-- next is the first value not yet reserved.
CREATE TABLE IF NOT EXISTS ObjectId (
    name VARCHAR(100)  PRIMARY KEY,
    next DECIMAL(19,0) NOT NULL
);

CREATE TABLE IF NOT EXISTS SHKCounters (
    name VARCHAR(100)  PRIMARY KEY,
    next DECIMAL(19,0) NOT NULL
);
