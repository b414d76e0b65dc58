#!/usr/bin/env bash
# The start: the map screen under Robolectric as the launcher opens it, with the tile server
# stand-in; leaves target/start/map-screen.png (a screenshot) and target/start/start.log.
set -euo pipefail
cd "$(dirname "$0")"
bash build.sh -q -Dtest=MapScreenStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
cat target/start/start.log
