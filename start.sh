#!/usr/bin/env bash
# Starts the stand-in IP-location server (stubs/server.js), then runs MainActivity in Robolectric
# with the JVM's proxy setting pointing at it, looking up each address given:
#   bash start.sh 203.2.218.214 10.0.0.1
set -eo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || (apt-get update && apt-get install -y aapt android-framework-res unzip)
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund)
PORT=${PORT:-8931}
node stubs/server.js "$PORT" &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Daddresses="$*" 2>&1 |
    sed 's/\x1b\[[0-9;]*m//g' | grep -v -e '^\[Robolectric\] WARN' -e '^$'
