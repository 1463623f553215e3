#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host) and writes a PNG of its window.
# Usage: ./run.sh [route] [out.png] [qualifiers, e.g. w411dp-h891dp-xxhdpi]
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "${2:-target/screenshots/launch.png}")
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.route="${1:-}" -Dlaunch.screenshot="$out" -Dlaunch.qualifiers="${3:-}"
echo "screenshot: $out"
