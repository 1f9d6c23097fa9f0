#!/bin/sh
# Builds and tests: installs aapt, framework-res and ffmpeg if missing, resolves the AARs when
# needed, then runs Maven.
#   ./build.sh              -> mvn -B test
#   ./build.sh clean test   -> mvn -B clean test
#   M2_REPO=/some/repo ./build.sh   -> everything in another local Maven repo
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v ffmpeg >/dev/null 2>&1 || ! command -v gcc >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res ffmpeg gcc
fi
M2="${M2_REPO:-$HOME/.m2/repository}"
if [ ! -f "$M2/aarjar/zallaro-android-deps/1.0/zallaro-android-deps-1.0.pom" ] \
   || [ ! -f "$M2/aarjar/zallaro-android-test-deps/1.0/zallaro-android-test-deps-1.0.pom" ] \
   || [ ! -f aar/aars.txt ] \
   || [ tools/android-deps.txt -nt aar/aars.txt ] || [ tools/android-test-deps.txt -nt aar/aars.txt ]; then
  python3 tools/resolve-aars.py
fi
[ $# -eq 0 ] && set -- test
exec mvn -B ${M2_REPO:+-Dmaven.repo.local=$M2_REPO} "$@"
