#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator at 240 x 320 (under xvfb-run where there is no display).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
cmd=(java -cp target/microemulator.jar org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/football.jar Midlet)
if [ -z "${DISPLAY:-}" ]; then
    cmd=(xvfb-run -a -s "-screen 0 800x600x24" "${cmd[@]}")
fi
exec "${cmd[@]}"
