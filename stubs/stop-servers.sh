#!/usr/bin/env bash
# Ends what stubs/start-servers.sh started.
cd "$(dirname "$0")/.."
RUN_DIR=${RUN_DIR:-target/servers}
[ -f "$RUN_DIR/pids" ] && xargs -r kill < "$RUN_DIR/pids" 2>/dev/null
rm -f "$RUN_DIR/pids"
