#!/usr/bin/env bash
# Builds the app and runs every test, with the stand-in server up (README: "Test").
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh
bash tools/server.sh start
mvn -B test "$@"
