#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator at 240 x 320 (under xvfb-run where there is no display),
# together with the ad networks' stand-in (stubs/AdServer.java) on a free port as the emulator's HTTP proxy.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
rm -f target/adserver.port
java stubs/AdServer.java 0 > target/adserver.port &
ads=$!
trap 'kill $ads' EXIT
until [ -s target/adserver.port ]; do
    kill -0 $ads
    sleep 0.2
done
port=$(head -n 1 target/adserver.port)
cmd=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp target/microemulator.jar org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/football.jar Midlet)
if [ -z "${DISPLAY:-}" ]; then
    cmd=(xvfb-run -a -s "-screen 0 800x600x24" "${cmd[@]}")
fi
"${cmd[@]}"
