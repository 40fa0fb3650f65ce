#!/usr/bin/env bash
# bash run.sh steps.txt      starts the app on the device stand-in (Robolectric) and plays the steps
# bash run.sh server [port]  starts the stand-in server alone (default port 8089)
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" = server ]; then
  mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
  exec java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" stubs.server.StandInServer "${2:-8089}"
fi
steps=$(realpath "${1:?usage: bash run.sh steps.txt | bash run.sh server [port]}")
mvn -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" -DtrimStackTrace=true \
  -Dsurefire.useFile=false -Dsurefire.redirectTestOutputToFile=false
