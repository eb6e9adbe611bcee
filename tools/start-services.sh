#!/usr/bin/env bash
# Starts the services the app needs that run outside the JVM (see stubs/). The replacement API
# server runs inside the JVM of the start and of the tests.
set -euo pipefail
cd "$(dirname "$0")/.."

# prosody (XMPP, stubs/prosody/prosody.cfg.lua): one shared server on 127.0.0.1:5222; kept if
# already running.
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if ! up; then
  mkdir -p /tmp/strangemoment-prosody
  setsid prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" >>/tmp/strangemoment-prosody/stdout.log 2>&1 < /dev/null &
  for _ in $(seq 50); do up && break; sleep 0.2; done
  up || { echo "prosody did not start: see /tmp/strangemoment-prosody/" >&2; exit 1; }
fi
