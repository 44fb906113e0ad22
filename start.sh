#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window, with the stand-ins from stubs/ on the
# class path (the phone's SMS) and, once they exist, the stand-in servers on 127.0.0.1.
# Without a display it runs under xvfb-run.
set -eu
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
CP="target/classes:$(ls target/emu-lib/*.jar | tr '\n' ':')"
HOME_DIR=$(mktemp -d)
RUN="java -Duser.home=$HOME_DIR -cp $CP org.microemu.app.Main --appclassloader system SFMIDlet --propertiesjad target/SF.jad"
if [ -n "${DISPLAY:-}" ]; then
  exec $RUN
else
  exec xvfb-run -a -s "-screen 0 640x480x24" $RUN
fi
