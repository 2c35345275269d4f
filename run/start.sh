#!/usr/bin/env bash
# Starts the server stand-in (run/server, port 8280) and the phone: MicroEmulator's window with the
# MIDlet and its JAD attributes, under Xvfb when no display is set. SMS land in run/sms.
# The phone keeps its record stores between starts (~/.microemulator/suite-*); --reset clears them.
set -euo pipefail
cd "$(dirname "$0")/.."
[ "${1:-}" = "--reset" ] && rm -rf ~/.microemulator/suite-*
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p run/sms/inbox
java -cp "$CP" server.ServerStandIn --port 8280 --dir run/server &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
    command -v Xvfb >/dev/null 2>&1 || { apt-get update && apt-get install -y xvfb; }
    Xvfb :99 -screen 0 800x800x24 &
    trap 'kill $SERVER 2>/dev/null; kill $! 2>/dev/null' EXIT
    export DISPLAY=:99
    sleep 1
fi
java -cp "$CP" -Dsms.dir=run/sms -Dgps.position=52.37,4.89 -Dsupports.video.capture=true \
    org.microemu.app.Main --appclassloader system \
    com.MobileApplication --propertiesjad src/main/jad/MobileApplication.jad
