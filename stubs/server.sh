#!/usr/bin/env bash
# Stand-in for the warehouse server: PostgreSQL 15 from Debian on 127.0.0.1:${PGPORT:-54329},
# with trust authentication, plus stubs/server.sql for the system relations PostgreSQL lacks.
# Usage: bash stubs/server.sh start | stop
set -eu
PORT="${PGPORT:-54329}"
DATA=/tmp/pg-dataengine-$PORT
BIN=/usr/lib/postgresql/15/bin
HERE="$(cd "$(dirname "$0")" && pwd)"
if [ "${1:-start}" = stop ]; then
    su postgres -c "$BIN/pg_ctl -D $DATA stop -m fast" || true
    exit 0
fi
if [ ! -x "$BIN/pg_ctl" ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15
fi
su postgres -c "$BIN/pg_ctl -D $DATA stop -m fast" 2>/dev/null || true
rm -rf "$DATA"
su postgres -c "$BIN/initdb -D $DATA -A trust -U postgres" >/dev/null
su postgres -c "$BIN/pg_ctl -D $DATA -l $DATA.log -o '-h 127.0.0.1 -p $PORT -k /tmp' -w start"
psql -h 127.0.0.1 -p "$PORT" -U postgres -d postgres -q -v ON_ERROR_STOP=1 -f "$HERE/server.sql"
