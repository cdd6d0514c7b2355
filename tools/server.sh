#!/usr/bin/env bash
# Starts (in the background) or stops the stand-in server stubs/server/StubServer.java on port 443.
# Usage: tools/server.sh start|stop   (after tools/setup.sh; log in /tmp/stubserver.log)
set -euo pipefail
cd "$(dirname "$0")/.."
pidfile=/tmp/stubserver.pid
log=/tmp/stubserver.log
running() { [ -f $pidfile ] && kill -0 "$(cat $pidfile)" 2>/dev/null; }

case "${1:-}" in
start)
  if running; then echo "server already running (pid $(cat $pidfile))"; exit 0; fi
  setsid java stubs/server/StubServer.java > $log 2>&1 < /dev/null &
  echo $! > $pidfile
  # Media are made before the server listens, so this can take a while on the first start.
  for i in $(seq 60); do
    if ! running; then break; fi
    if grep -q "^listening" $log && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
      echo "server running (pid $(cat $pidfile))"; exit 0
    fi
    sleep 1
  done
  cat $log
  if running; then kill "$(cat $pidfile)"; fi
  rm -f $pidfile
  echo "server did not start" >&2; exit 1
  ;;
stop)
  if running; then kill "$(cat $pidfile)"; echo "server stopped"; fi
  rm -f $pidfile
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2
  ;;
esac
