#!/usr/bin/env bash
# Prepares PostgreSQL for the project, as root on Debian: installs it when missing, starts it,
# creates the project's role and database when missing and loads the engine's tables. Idempotent.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_NAME=${DB_NAME:-backend}
DB_USER=${DB_USER:-backend}
DB_PASSWORD=${DB_PASSWORD:-backend}

if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
read -r version cluster _ status _ < <(pg_lsclusters -h | head -n 1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tA "$@"; }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" ] ||
    as_postgres -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
[ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" ] ||
    as_postgres -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"
PGPASSWORD=$DB_PASSWORD PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$DB_USER" -d "$DB_NAME" -f stubs/schema.sql
