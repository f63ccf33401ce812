#!/bin/bash
# Starts the alert service's database: a local PostgreSQL 15 (Debian's postgresql package,
# installed when missing), run as the postgres user since it refuses root, listening on
# localhost only at the port of db.url in the settings file. It then creates the database and
# its user and applies src/main/resources/schema.sql. Run it as root; run again, it only makes
# sure that the server runs and the schema is there.
# Usage: scripts/start-db.sh [settings file, default conf/alert-service.properties]
set -e
cd "$(dirname "$0")/.."
settings=${1:-conf/alert-service.properties}
setting() { sed -n "s/^$1[ ]*=[ ]*//p" "$settings" | tail -1; }
url=$(setting db.url)
port=$(echo "$url" | sed -n 's#^jdbc:postgresql://[^:/]*:\([0-9]*\)/.*#\1#p')
port=${port:-5432}
db=$(echo "$url" | sed 's#^.*/##; s#?.*##')
user=$(setting db.user)
bin=/usr/lib/postgresql/15/bin
data=/var/tmp/alert-service-pgdata

if [ ! -x $bin/pg_ctl ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
as_postgres() { (cd /tmp && if [ "$(id -un)" = postgres ]; then "$@"; else runuser -u postgres -- "$@"; fi); }

if [ ! -s $data/PG_VERSION ]; then
    mkdir -p $data
    chown postgres: $data
    as_postgres $bin/initdb -D $data -U postgres -A trust >/dev/null
fi
if ! as_postgres $bin/pg_ctl -D $data status >/dev/null 2>&1; then
    as_postgres $bin/pg_ctl -D $data -l $data/server.log -w \
        -o "-p $port -k /tmp -c listen_addresses=localhost" start
fi

psql() { as_postgres /usr/bin/psql -h localhost -p $port -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
if [ -z "$(psql -d postgres -tAc "select 1 from pg_roles where rolname = '$user'")" ]; then
    psql -d postgres -c "create role \"$user\" login"
fi
if [ -z "$(psql -d postgres -tAc "select 1 from pg_database where datname = '$db'")" ]; then
    psql -d postgres -c "create database \"$db\" owner \"$user\""
fi
as_postgres env PGOPTIONS="-c client_min_messages=warning" /usr/bin/psql -h localhost -p $port -U "$user" -d "$db" -v ON_ERROR_STOP=1 -q \
    -f - < src/main/resources/schema.sql
echo "PostgreSQL is running on localhost:$port with database $db"
