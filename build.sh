#!/usr/bin/env bash
# The one command: installs Debian's aapt and framework-res when missing, then builds and tests.
#   ./build.sh  -> mvn -B test        ./build.sh -o install  -> any other Maven arguments
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res
fi
if [ $# -eq 0 ]; then set -- test; fi
exec mvn -B "$@"
