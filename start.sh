#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window, with the stand-ins from stubs/: the
# phone's SMS on the class path, and the game's server, account service, operator proxy and
# sign-in on 127.0.0.1, whose addresses reach the game as application properties in a JAD.
# Without a display it runs under xvfb-run.
# ./start.sh second: one more phone (a second player) against the stand-ins that ./start.sh runs.
set -eu
cd "$(dirname "$0")"
CP="target/classes:$(ls target/emu-lib/*.jar 2>/dev/null | tr '\n' ':')"
if [ "${1:-}" != second ]; then
  mvn -B -q package -DskipTests
  CP="target/classes:$(ls target/emu-lib/*.jar | tr '\n' ':')"
  java -cp target/classes standin.Servers > target/servers.log &
  SERVERS=$!
  trap 'kill $SERVERS' EXIT
  for i in $(seq 50); do grep -q "SignIn-Host" target/servers.log && break; sleep 0.2; done
  { cat target/SF.jad; grep -E '^[A-Za-z-]+: ' target/servers.log; } > target/SF-local.jad
fi
RUN="java -Duser.home=$(mktemp -d) -cp $CP org.microemu.app.Main --appclassloader system SFMIDlet --propertiesjad target/SF-local.jad"
if [ -n "${DISPLAY:-}" ]; then
  $RUN
else
  xvfb-run -a -s "-screen 0 640x480x24" $RUN
fi
