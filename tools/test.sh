#!/usr/bin/env bash
# Builds the app and runs all tests. Dependencies are fetched online first; the tests then run
# offline in a network namespace that has only loopback, so the app's own LAN scans (LanSync 8765,
# printers 9100, terminals 4370) and its fixed hosts reach nothing outside this machine. Inside it
# the stand-ins for the outside servers and devices (tools/standins.sh) run on 127.0.0.1 for the
# tests, and stop after them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
# Online, before the offline run: the test phase above resolves the surefire plugin with its own
# dependencies (skipping the tests); surefire resolves its JUnit provider only when tests run.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
export STANDINS_DIR="$PWD/target/standins"
exec bash tools/standins.sh run mvn -B -o test "$@"
