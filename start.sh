#!/usr/bin/env bash
# Starts the app on this machine: the stand-in backend (stubs/server.js) on 127.0.0.1, then the
# app's launcher activity under Robolectric, its host here, pointed at that server through the
# app's own server setting; prints what the screen shows.
set -e
cd "$(dirname "$0")"
port=${PORT:-4000}
PORT=$port node stubs/server.js &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dserver.url="http://127.0.0.1:$port/"
