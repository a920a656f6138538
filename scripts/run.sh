#!/usr/bin/env bash
# Runs a main class of the project: scripts/run.sh <main class> [arguments...]
# Compiles first, then starts java with the compiled classes and the dependency jars.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java ${JAVA_OPTS:-} -cp "target/classes:$(cat target/classpath.txt)" "$@"
