#!/usr/bin/env bash
# Starts the app under Robolectric as Android does (IxtavanApp, then MainActivity from the launcher
# intent) and plays the page's part: page calls come from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Dmaven.repo.local="${MAVEN_REPO:-$HOME/.m2/repository}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.ixtavan.tv.Launcher
