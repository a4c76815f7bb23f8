#!/usr/bin/env bash
# Builds the app and runs all tests. Dependencies are fetched online first; the tests then run
# offline in a network namespace that has only loopback, so the app's own LAN scans (LanSync 8765,
# printers 9100, terminals 4370) and its fixed hosts reach nothing outside this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
# Surefire's JUnit provider is resolved only when tests run: fetch it with an empty run.
mvn -B -q surefire:test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false >/dev/null
exec unshare -n sh -c 'ip link set lo up && mvn -B -o test "$@"' sh "$@"
