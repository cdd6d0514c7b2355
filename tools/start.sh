#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher activity (README: "Start").
# Arguments are passed to Maven, e.g. -Dsteps=... -Dphotos=DIR -Dpng=FILE
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
bash tools/server.sh start
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false "$@"
