#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric (the app's Android host here), offline in a
# network namespace that has only loopback with the stand-ins for the outside servers and devices
# beside it (tools/standins.sh), and writes what the screen shows to
# target/screenshots/start.png. With a fresh data folder it shows the first-run setup wizard.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
# Online, before the offline run: the test phase above resolves the surefire plugin with its own
# dependencies (skipping the tests); surefire resolves its JUnit provider only when tests run.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
export STANDINS_DIR="$PWD/target/standins"
bash tools/standins.sh run mvn -B -o -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "The start screen is in target/screenshots/start.png"
