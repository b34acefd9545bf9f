#!/usr/bin/env bash
# Starts the stub dotting server on loopback, then the example host under Robolectric.
# Usage: bash run-example.sh [EVENTS_FILE] [MINUTES]
set -eu
cd "$(dirname "$0")"
events=$(realpath "${1:-example/events.txt}")
minutes=${2:-3}
port=${DOTTING_PORT:-18080}

java stubs/server/dotting/DottingServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
    sleep 0.2
done

mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dqh.dotting.server="http://127.0.0.1:$port" -Drobolectric.logging=stdout \
    -Dexample.events="$events" -Dexample.minutes="$minutes"
