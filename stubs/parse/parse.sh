#!/usr/bin/env bash
# Starts/stops the real parse-server (npm parse-server 9.10.0) on PostgreSQL for this build's tests
# and start command: appId "tryme", masterKey "tryme-master", no clientKey (any key passes),
# http://localhost:1337/parse, and seeds class "config" with os=android, version=1.0.
# Usage: parse.sh start|stop   (env: PARSE_PG_DIR, PARSE_PG_PORT; run as root)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
PG_PORT=${PARSE_PG_PORT:-5433}
PORT=1337
APP_ID=tryme
MASTER_KEY=tryme-master
URL=http://localhost:$PORT/parse

# Data dir: must be reachable by the postgres user, otherwise fall back to /tmp.
dirs() {
  DIR=${PARSE_PG_DIR:-$ROOT/target/parse-pg}
  mkdir -p "$(dirname "$DIR")"
  runuser -u postgres -- test -x "$(dirname "$DIR")" 2>/dev/null || DIR=/tmp/tryme-parse-pg
  LOG=$(dirname "$DIR")/parse-server.log
  PID_FILE=$(dirname "$DIR")/parse-server.pid
}

pgbin() {
  local b
  b=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)
  if [ -z "$b" ]; then
    apt-get update >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql >&2
    b=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
  fi
  echo "$b"
}
pg() { runuser -u postgres -- "$PG/$1" "${@:2}"; }
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

start() {
  PG=$(pgbin); dirs
  [ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund)
  if [ ! -f "$DIR/PG_VERSION" ]; then
    mkdir -p "$DIR" && chown postgres: "$DIR" && chmod 700 "$DIR"
    pg initdb -D "$DIR" -U postgres --auth=trust >/dev/null
  fi
  if ! pg pg_ctl -D "$DIR" status >/dev/null 2>&1; then
    pg pg_ctl -D "$DIR" -l "$DIR/postgres.log" -w \
      -o "-p $PG_PORT -k $DIR -c listen_addresses=127.0.0.1" start >/dev/null
  fi
  pg psql -h "$DIR" -p "$PG_PORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
    || pg createdb -h "$DIR" -p "$PG_PORT" -U postgres parse
  if ! running; then
    PARSE_SERVER_LOGS_FOLDER="$(dirname "$DIR")/parse-logs" setsid "$HERE/node_modules/.bin/parse-server" \
      --appId "$APP_ID" --masterKey "$MASTER_KEY" --databaseURI "postgres://postgres@127.0.0.1:$PG_PORT/parse" --serverURL "$URL" \
      --port "$PORT" --mountPath /parse >"$LOG" 2>&1 </dev/null &
    echo $! >"$PID_FILE"
  fi
  for _ in $(seq 60); do
    curl -sf "$URL/health" >/dev/null && break
    running || { echo "parse-server died, see $LOG" >&2; tail -20 "$LOG" >&2; exit 1; }
    sleep 1
  done
  curl -sf "$URL/health" >/dev/null || { echo "parse-server not healthy after 60 s, see $LOG" >&2; exit 1; }
  local h=(-H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY")
  if ! curl -s "${h[@]}" -G "$URL/classes/config" --data-urlencode 'where={"os":"android"}' \
      -d count=1 -d limit=0 | grep -q '"count":[1-9]'; then
    curl -sf "${h[@]}" -H 'Content-Type: application/json' -d '{"os":"android","version":"1.0"}' \
      "$URL/classes/config" >/dev/null
  fi
  echo "parse-server up at $URL (appId $APP_ID, PostgreSQL $DIR port $PG_PORT, log $LOG)"
}

stop() {
  id postgres >/dev/null 2>&1 || { echo "PostgreSQL not installed, nothing to stop"; return; }
  dirs
  if running; then
    kill "$(cat "$PID_FILE")"
    for _ in $(seq 20); do running || break; sleep 0.5; done
  fi
  rm -f "$PID_FILE"
  if [ -f "$DIR/PG_VERSION" ]; then PG=$(pgbin) && pg pg_ctl -D "$DIR" -m fast stop >/dev/null 2>&1 || true; fi
  echo "parse-server and PostgreSQL stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
