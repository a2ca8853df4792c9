#!/usr/bin/env bash
# Starts the servers the plug-in talks to, all on 127.0.0.1, and waits until they listen:
#   Kamailio (Debian package) as SIP registrar and proxy on SIP_PORT (5060),
#   Janus (Debian package) with its SIP plugin and WebSocket transport on 6188 (the port the plug-in uses),
#   the chat-server replacement (stubs/src/chatserver) on CHAT_HTTP_PORT (8089) / CHAT_WS_PORT (8090),
#     unless NO_CHAT=1.
# Their process ids go to $RUN_DIR/pids; stubs/stop-servers.sh ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
SIP_PORT=${SIP_PORT:-5060}
CHAT_HTTP_PORT=${CHAT_HTTP_PORT:-8089} CHAT_WS_PORT=${CHAT_WS_PORT:-8090}
RUN_DIR=${RUN_DIR:-target/servers}
mkdir -p "$RUN_DIR/janus"
: > "$RUN_DIR/pids"
LIB=$(dirname "$(dirname "$(dpkg -L janus | grep -m1 '/plugins/libjanus_sip\.so$')")")
others() { (cd "$LIB/$1" && ls *.so | grep -v "^$2\$" | paste -sd, -) || true; }
sed -e "s|@LIB@|$LIB|; s|@CONF@|$PWD/$RUN_DIR/janus|" \
    -e "s|@DISABLE_PLUGINS@|$(others plugins libjanus_sip.so)|" \
    -e "s|@DISABLE_TRANSPORTS@|$(others transports libjanus_websockets.so)|" \
    -e "s|@DISABLE_EVENTS@|$(others events none)|; s|@DISABLE_LOGGERS@|$(others loggers none)|" \
    stubs/janus/janus.jcfg > "$RUN_DIR/janus/janus.jcfg"
cp stubs/janus/janus.transport.websockets.jcfg stubs/janus/janus.plugin.sip.jcfg "$RUN_DIR/janus/"

kamailio -f /etc/kamailio/kamailio.cfg -DD -E -l "udp:127.0.0.1:$SIP_PORT" -P "$PWD/$RUN_DIR/kamailio.pid" \
  > "$RUN_DIR/kamailio.log" 2>&1 &
echo $! >> "$RUN_DIR/pids"
janus -F "$RUN_DIR/janus" -C "$RUN_DIR/janus/janus.jcfg" > "$RUN_DIR/janus.log" 2>&1 &
echo $! >> "$RUN_DIR/pids"
if [ "${NO_CHAT:-0}" != 1 ]; then
  [ -d target/classes/chatserver ] || mvn -B -q compile
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/chat-server.classpath
  java -cp "target/classes:$(cat target/chat-server.classpath)" \
    chatserver.ChatServer "$CHAT_HTTP_PORT" "$CHAT_WS_PORT" stubs/chat-users.json "$SIP_PORT" > "$RUN_DIR/chat.log" 2>&1 &
  echo $! >> "$RUN_DIR/pids"
fi
for i in $(seq 100); do
  ss -ltn | grep -q ":6188 " && ss -lun | grep -q ":$SIP_PORT " \
    && { [ "${NO_CHAT:-0}" = 1 ] || ss -ltn | grep -q ":$CHAT_HTTP_PORT "; } && { echo "servers up"; exit 0; }
  sleep 0.2
done
echo "servers did not start; see $RUN_DIR/*.log" >&2
exit 1
