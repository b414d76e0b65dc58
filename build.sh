#!/usr/bin/env bash
# The map app's one command: installs what the build needs (aapt v1 and the API-29 framework-res.apk, from
# Debian), then builds and tests with Maven. Extra arguments go to Maven (e.g. -o, -q).
set -euo pipefail
cd "$(dirname "$0")"

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "== installing aapt and android-framework-res (apt-get)"
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  $SUDO apt-get update -qq
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

start=$(date +%s)
mvn -B "$@" test
echo "== build and tests took $(( $(date +%s) - start )) s"
