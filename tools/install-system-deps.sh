#!/usr/bin/env bash
# What the build needs from Debian besides Java 17 and Maven: aapt (v1) and the
# framework resources it links against. unzip and python3 are on the image already
# (python3 for tools/stage-sources.py and, when deps.txt changes, tools/flatten-deps.py).
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
