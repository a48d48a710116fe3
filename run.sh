#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window (DISPLAY must name an X display).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem cn.uc.application.app.WebClient
