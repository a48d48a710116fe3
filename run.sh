#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window (DISPLAY must name an X display).
# The classes come before the emulator's jar, so the camera stand-in's Manager is the one loaded; the
# two properties are those a phone with a camera and a content-handler registry reports.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Dsupports.video.capture=true -Dmicroedition.chapi.version=1.0 \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem cn.uc.application.app.WebClient
