#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the stand-in server (stubs/server) on this machine beside it.
# Extra arguments go to Maven, e.g. -Dstart.activity=.activity.ShortcutActivity
set -eu
cd "$(dirname "$0")"
java stubs/server/ServerStandIn.java 8765 &
server=$!
trap 'kill $server' EXIT
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.to.file=false "$@"
