#!/usr/bin/env bash
# ---------------------------------------------------------------------------------------------
# setup-db.sh - create/start a local PostgreSQL 15 server and the Meltara database.
#
# Usage: scripts/setup-db.sh [--reset]
#
#   --reset   drop and recreate the database (so schema changes apply), then reload
#             schema.sql and seed.sql.
#
# Environment (all optional):
#   PGDATA      cluster directory to create/use          (default /tmp/meltara-pgdata)
#   PGPORT      port on 127.0.0.1                         (default 5432)
#   PGDATABASE  database name                             (default meltara)
#   PGBIN       PostgreSQL binaries                       (default /usr/lib/postgresql/15/bin)
#   PGSOCKETDIR unix socket directory of a new cluster    (default /var/run/postgresql)
#
# What it does (idempotent; safe to re-run):
#   1. If a server already answers on 127.0.0.1:$PGPORT and we can get superuser access to it
#      (psql -h 127.0.0.1 -U postgres, or the postgres OS user over its unix socket), reuse it.
#      If something else holds the port, stop with an explanation.
#   2. Otherwise initdb $PGDATA (owned by the postgres OS user) if it does not exist yet and
#      start it listening on 127.0.0.1:$PGPORT only.
#   3. Create role meltara (password meltara) and database $PGDATABASE owned by it if absent.
#   4. Load src/main/resources/db/schema.sql then seed.sql as meltara over TCP (both files are
#      idempotent: CREATE ... IF NOT EXISTS / ON CONFLICT DO NOTHING).
#   5. Make this installation's RSA key pair (DBHelper) once, in
#      src/main/resources/RSAKeys.properties, which git ignores.
#
# Application settings (DBConnections bundle):
#   DBHandler=com.meltara.common.utilities.PostgresDBHelper
#   JDBCDriver=org.postgresql.Driver
#   ConnectionString=jdbc:postgresql://127.0.0.1:<PGPORT>/<PGDATABASE>
#   UserName=meltara   Password=meltara
# ---------------------------------------------------------------------------------------------
set -euo pipefail

RESET=0
for lArg in "$@"; do
    case "$lArg" in
        --reset) RESET=1 ;;
        -h|--help) sed -n '2,34p' "$0"; exit 0 ;;
        *) echo "Unknown argument: $lArg (use --reset or --help)" >&2; exit 2 ;;
    esac
done

PGDATA="${PGDATA:-/tmp/meltara-pgdata}"
PGDATA="$(realpath -m "$PGDATA")"
PGPORT="${PGPORT:-5432}"
PGDATABASE="${PGDATABASE:-meltara}"
PGSOCKETDIR="${PGSOCKETDIR:-/var/run/postgresql}"
APP_ROLE="meltara"
APP_PASSWORD="meltara"
PG_OS_USER="postgres"

SCRIPT_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DB_DIR="$(cd "$SCRIPT_DIR/../src/main/resources/db" && pwd)"
SCHEMA_SQL="$DB_DIR/schema.sql"
SEED_SQL="$DB_DIR/seed.sql"

log()  { echo "[setup-db] $*"; }
die()  { echo "[setup-db] ERROR: $*" >&2; exit 1; }

# ---- locate binaries --------------------------------------------------------------------------
if [ -z "${PGBIN:-}" ]; then
    if [ -x /usr/lib/postgresql/15/bin/pg_ctl ]; then
        PGBIN=/usr/lib/postgresql/15/bin
    elif command -v pg_ctl >/dev/null 2>&1; then
        PGBIN="$(dirname "$(readlink -f "$(command -v pg_ctl)")")"
    else
        die "PostgreSQL binaries not found (install postgresql-15 or set PGBIN)"
    fi
fi
for lBin in initdb pg_ctl psql pg_isready; do
    [ -x "$PGBIN/$lBin" ] || die "$PGBIN/$lBin not found"
done
[ -f "$SCHEMA_SQL" ] || die "$SCHEMA_SQL not found"
[ -f "$SEED_SQL" ]   || die "$SEED_SQL not found"

id "$PG_OS_USER" >/dev/null 2>&1 || die "OS user '$PG_OS_USER' does not exist"

# Run a command as the postgres OS user (directly if we already are that user). It runs in /,
# because postgres may not be allowed into the caller's working directory.
as_pg() {
    if [ "$(id -un)" = "$PG_OS_USER" ]; then
        "$@"
    elif [ "$(id -u)" = "0" ]; then
        if command -v runuser >/dev/null 2>&1; then
            (cd / && runuser -u "$PG_OS_USER" -- "$@")
        else
            (cd / && su "$PG_OS_USER" -s /bin/bash -c "$(printf '%q ' "$@")")
        fi
    else
        die "run this script as root (or as $PG_OS_USER)"
    fi
}

# ---- superuser access to the server on $PGPORT ------------------------------------------------
# ADMIN_MODE: "tcp"    -> psql -h 127.0.0.1 -U postgres (trust, or PGPASSWORD set by the caller)
#             "socket" -> psql as the postgres OS user over a unix socket (peer/trust)
ADMIN_MODE=""
ADMIN_SOCKET=""

admin_psql() {   # admin_psql <psql args...>
    if [ "$ADMIN_MODE" = "tcp" ]; then
        "$PGBIN/psql" -X -q -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 "$@"
    else
        as_pg "$PGBIN/psql" -X -q -h "$ADMIN_SOCKET" -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 "$@"
    fi
}

find_admin_access() {
    ADMIN_MODE=""
    if "$PGBIN/psql" -X -q -w -h 127.0.0.1 -p "$PGPORT" -U postgres -d postgres -tAc 'select 1' >/dev/null 2>&1; then
        ADMIN_MODE="tcp"
        return 0
    fi
    local lDir
    for lDir in "$PGSOCKETDIR" /var/run/postgresql /run/postgresql /tmp "$PGDATA"; do
        [ -S "$lDir/.s.PGSQL.$PGPORT" ] || continue
        if as_pg "$PGBIN/psql" -X -q -w -h "$lDir" -p "$PGPORT" -U postgres -d postgres -tAc 'select 1' >/dev/null 2>&1; then
            ADMIN_MODE="socket"
            ADMIN_SOCKET="$lDir"
            return 0
        fi
    done
    return 1
}

port_in_use() {
    if command -v ss >/dev/null 2>&1; then
        ss -Hltn "sport = :$PGPORT" 2>/dev/null | grep -q .
    else
        (exec 3<>"/dev/tcp/127.0.0.1/$PGPORT") 2>/dev/null
    fi
}

# ---- 1. report what is already there -----------------------------------------------------------
if command -v pg_lsclusters >/dev/null 2>&1; then
    log "Debian clusters on this machine (pg_lsclusters):"
    pg_lsclusters 2>/dev/null | sed 's/^/[setup-db]   /' || true
fi

SERVER_STARTED_HERE=0
if "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT" -t 3; then
    log "a PostgreSQL server already answers on 127.0.0.1:$PGPORT"
    if find_admin_access; then
        log "reusing it (superuser access via $ADMIN_MODE${ADMIN_SOCKET:+ $ADMIN_SOCKET})"
    else
        die "the server on 127.0.0.1:$PGPORT does not give superuser access to 'postgres' (neither
       'psql -h 127.0.0.1 -U postgres' without a password nor the postgres OS user over a unix socket).
       Set PGPASSWORD for the postgres role, or run with another port, e.g. PGPORT=5433 $0"
    fi
else
    if port_in_use; then
        die "port $PGPORT on 127.0.0.1 is in use by something that is not an accepting PostgreSQL
       server (see: ss -ltnp | grep :$PGPORT). Use another port, e.g. PGPORT=5433 $0"
    fi

    # ---- 2. create the cluster if needed ----------------------------------------------------
    if [ ! -f "$PGDATA/PG_VERSION" ]; then
        if [ -d "$PGDATA" ] && [ -n "$(ls -A "$PGDATA" 2>/dev/null)" ]; then
            die "$PGDATA exists, is not empty and is not a PostgreSQL cluster"
        fi
        log "creating cluster in $PGDATA"
        mkdir -p "$PGDATA"
        chown "$PG_OS_USER:" "$PGDATA"
        chmod 700 "$PGDATA"
        as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --no-locale \
            --auth-local=trust --auth-host=scram-sha-256 >/dev/null
    else
        log "using existing cluster in $PGDATA (PostgreSQL $(cat "$PGDATA/PG_VERSION"))"
    fi
    [ "$(stat -c %U "$PGDATA")" = "$PG_OS_USER" ] || die "$PGDATA is not owned by $PG_OS_USER"

    # Connection settings: loopback only, our port and socket directory. Rewritten each run so a
    # different PGPORT takes effect.
    mkdir -p "$PGSOCKETDIR"
    chown "$PG_OS_USER:" "$PGSOCKETDIR" 2>/dev/null || true
    chmod 2775 "$PGSOCKETDIR" 2>/dev/null || true
    as_pg sed -i '/^# BEGIN meltara setup-db/,/^# END meltara setup-db/d' "$PGDATA/postgresql.conf"
    as_pg sh -c "cat >> '$PGDATA/postgresql.conf'" <<EOF
# BEGIN meltara setup-db (managed by scripts/setup-db.sh)
listen_addresses = '127.0.0.1'
port = $PGPORT
unix_socket_directories = '$PGSOCKETDIR'
logging_collector = off
# END meltara setup-db
EOF
    # Authentication: local socket trust (admin use as the postgres OS user), TCP loopback with
    # scram passwords (the application and this script's schema load as meltara).
    as_pg sh -c "cat > '$PGDATA/pg_hba.conf'" <<'EOF'
# managed by scripts/setup-db.sh
# TYPE  DATABASE  USER  ADDRESS        METHOD
local   all       all                  trust
host    all       all   127.0.0.1/32   scram-sha-256
host    all       all   ::1/128        scram-sha-256
EOF

    if as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
        # running, but not answering on our port (e.g. started with another port): restart
        log "cluster is running with other settings; restarting"
        as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
    fi
    log "starting server on 127.0.0.1:$PGPORT (log: $PGDATA/server.log)"
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 start >/dev/null \
        || { tail -n 20 "$PGDATA/server.log" >&2 || true; die "server did not start"; }
    SERVER_STARTED_HERE=1
    find_admin_access || die "started the server but cannot connect as postgres over $PGSOCKETDIR"
fi

# ---- 3. role and database ----------------------------------------------------------------------
if [ "$(admin_psql -d postgres -tAc "select 1 from pg_roles where rolname = '$APP_ROLE'")" = "1" ]; then
    log "role $APP_ROLE exists (resetting its password)"
    admin_psql -d postgres -c "ALTER ROLE $APP_ROLE WITH LOGIN PASSWORD '$APP_PASSWORD'"
else
    log "creating role $APP_ROLE"
    admin_psql -d postgres -c "CREATE ROLE $APP_ROLE WITH LOGIN PASSWORD '$APP_PASSWORD'"
fi

DB_EXISTS="$(admin_psql -d postgres -tAc "select 1 from pg_database where datname = '$PGDATABASE'")"
if [ "$RESET" = "1" ] && [ "$DB_EXISTS" = "1" ]; then
    log "--reset: dropping database $PGDATABASE"
    admin_psql -d postgres -c "DROP DATABASE \"$PGDATABASE\" WITH (FORCE)"
    DB_EXISTS=""
fi
if [ "$DB_EXISTS" != "1" ]; then
    log "creating database $PGDATABASE owned by $APP_ROLE"
    admin_psql -d postgres -c "CREATE DATABASE \"$PGDATABASE\" OWNER $APP_ROLE ENCODING 'UTF8' TEMPLATE template0"
else
    log "database $PGDATABASE exists"
fi

# ---- 4. schema and seed, loaded as the application role over TCP -------------------------------
app_psql() {
    PGPASSWORD="$APP_PASSWORD" "$PGBIN/psql" -X -q -w -h 127.0.0.1 -p "$PGPORT" -U "$APP_ROLE" \
        -d "$PGDATABASE" -v ON_ERROR_STOP=1 "$@"
}
app_psql -tAc 'select 1' >/dev/null 2>&1 \
    || die "cannot log in as $APP_ROLE/$APP_PASSWORD on 127.0.0.1:$PGPORT/$PGDATABASE (check pg_hba.conf of that server)"

log "loading $SCHEMA_SQL"
app_psql -c 'SET client_min_messages = warning' -f "$SCHEMA_SQL"
log "loading $SEED_SQL"
app_psql -c 'SET client_min_messages = warning' -f "$SEED_SQL"

# ---- 5. the RSA key pair of this installation, made once -----------------------------------------
RSA_KEYS="$(dirname "$DB_DIR")/RSAKeys.properties"
if [ ! -s "$RSA_KEYS" ]; then
    lPem="$(openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 2>/dev/null)"
    { echo "PublicKey=$(printf '%s\n' "$lPem" | openssl pkey -pubout | grep -v -- '-----' | tr -d '\n')"
      echo "PrivateKey=$(printf '%s\n' "$lPem" | grep -v -- '-----' | tr -d '\n')"; } > "$RSA_KEYS"
    chmod 600 "$RSA_KEYS"
    log "made the RSA key pair in $RSA_KEYS"
fi

TABLES="$(app_psql -tAc "select count(*) from information_schema.tables where table_schema = 'public'")"
USERS="$(app_psql -tAc "select count(*) from appuser")"
log "done: $TABLES tables, $USERS user(s) in $PGDATABASE"
log "JDBC: jdbc:postgresql://127.0.0.1:$PGPORT/$PGDATABASE  user=$APP_ROLE password=$APP_PASSWORD"
if [ "$SERVER_STARTED_HERE" = "1" ]; then
    log "stop the server with: runuser -u $PG_OS_USER -- $PGBIN/pg_ctl -D $PGDATA stop"
fi
