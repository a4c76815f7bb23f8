#!/usr/bin/env bash
# Starts and stops the stand-ins for the app's outside servers and devices
# (stubs/servers/standins.py, all on 127.0.0.1: HTTPS 443, HTTP 80, TCP 9100 and 4370), and makes
# what a JVM running the app needs to reach them instead of the real hosts: a hosts file that
# names the app's fixed hosts as 127.0.0.1, and a trust store holding the stand-ins' own
# certificate (made here with openssl and keytool). Their data goes to target/standins/
# (or $STANDINS_DIR). Binding ports 80 and 443 needs root (tools/test.sh runs it as root inside
# its own network namespace).
#   bash tools/standins.sh start      returns once every stand-in listens
#   bash tools/standins.sh stop
#   bash tools/standins.sh jvm-args   the -D options for a JVM that runs the app
#   bash tools/standins.sh run CMD…   CMD in a new network namespace that has only loopback, with
#                                     the stand-ins running beside it (so every scan stays there)
set -euo pipefail
cd "$(dirname "$0")/.."
dir="${STANDINS_DIR:-$PWD/target/standins}"
hosts="backup.example pos-server.example updates.example api.telegram.org clients5.google.com translate.googleapis.com geo.example"

prepare() {
  mkdir -p "$dir"
  if [ ! -f "$dir/truststore.p12" ] || [ ! -f "$dir/key.pem" ]; then
    san="IP:127.0.0.1,DNS:localhost"
    for h in $hosts; do san="$san,DNS:$h"; done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=zennero stand-ins" \
      -addext "subjectAltName=$san" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    rm -f "$dir/truststore.p12"
    keytool -importcert -noprompt -alias standins -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
      -storetype PKCS12 -storepass standins >/dev/null 2>&1
  fi
  # The JVM's resolver reads only this file (jdk.net.hosts.file): the fixed hosts are loopback.
  printf '127.0.0.1 localhost %s %s\n::1 localhost\n' "$(hostname)" "$hosts" > "$dir/hosts"
}

running() { [ -f "$dir/standins.pid" ] && kill -0 "$(cat "$dir/standins.pid")" 2>/dev/null; }

case "${1:-}" in
  start)
    prepare
    if running; then echo "stand-ins already running (pid $(cat "$dir/standins.pid"))"; exit 0; fi
    rm -f "$dir/standins.ready"
    python3 -B stubs/servers/standins.py --dir "$dir" serve --cert "$dir/cert.pem" --key "$dir/key.pem" \
      >>"$dir/standins.out" 2>&1 &
    echo $! > "$dir/standins.pid"
    for _ in $(seq 100); do
      [ -f "$dir/standins.ready" ] && { tail -n 1 "$dir/standins.out"; exit 0; }
      running || break
      sleep 0.1
    done
    echo "stand-ins did not start:" >&2; tail -n 20 "$dir/standins.out" >&2; exit 1
    ;;
  stop)
    if running; then
      pid=$(cat "$dir/standins.pid"); kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$dir/standins.pid"
    ;;
  jvm-args)
    prepare
    echo "-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12" \
         "-Djavax.net.ssl.trustStorePassword=standins -Djavax.net.ssl.trustStoreType=PKCS12 -Dstandins.dir=$dir"
    ;;
  run)
    shift
    exec unshare -n sh -c 'ip link set lo up && bash tools/standins.sh start &&
      { "$@"; rc=$?; bash tools/standins.sh stop; exit $rc; }' sh "$@"
    ;;
  *) echo "usage: $0 start|stop|jvm-args|run CMD…" >&2; exit 2 ;;
esac
