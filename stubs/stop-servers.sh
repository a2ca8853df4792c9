#!/usr/bin/env bash
# Ends what stubs/start-servers.sh started, and waits until those processes are gone.
cd "$(dirname "$0")/.."
RUN_DIR=${RUN_DIR:-target/servers}
[ -f "$RUN_DIR/pids" ] || exit 0
pids=$(cat "$RUN_DIR/pids")
kill $pids 2>/dev/null
for pid in $pids; do
  for i in $(seq 50); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.1
  done
done
rm -f "$RUN_DIR/pids"
