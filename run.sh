#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-ins it talks to and starts it in MicroEmulator's window
# (DISPLAY must name an X display):
# - a local web site on 127.0.0.1:8080 (tools/site.py writes it into target/site);
# - the proxy server stand-in on 127.0.0.1:8090 (stubs/server), which the app finds through the
#   Proxy-Url / Server-Url properties, and whose translation page GT finds through Translate-Url.
# The classes come before the emulator's jar, so the camera stand-in's Manager is the one loaded; the
# two other properties are those a phone with a camera and a content-handler registry reports, and the
# device descriptor (MicroEmulator's default device as a Nokia 6300) gives the platform name that
# DeviceProfile takes for a phone with a camera.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
javac --release 8 -nowarn -d target/proxystub stubs/server/proxystub/*.java
python3 tools/site.py target/site 8080 & site=$!
java -cp target/proxystub proxystub.ProxyServer 8090 stubs/server/proxy.properties & proxy=$!
trap 'kill $site $proxy 2>/dev/null' EXIT
java -DProxy-Url=127.0.0.1:8090 -DServer-Url=127.0.0.1:8090 -DTranslate-Url=http://127.0.0.1:8090 \
  -Dsupports.video.capture=true -Dmicroedition.chapi.version=1.0 \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --device org/microemu/device/default/nokia6300.xml \
  --impl org.microemu.cldc.file.FileSystem cn.uc.application.app.WebClient
