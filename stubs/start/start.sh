#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric with the stub server serving FOLDER and
# stubs.Start doing the web UI's and the device's part, commands read from standard input.
# Usage: bash stubs/start/start.sh FOLDER
set -e
folder=$(realpath "${1:?usage: start.sh FOLDER}")
cd "$(dirname "$0")/../.."
mvn -q test-compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DexcludeTypes=aar
PATH="$PWD/stubs/bin:$PATH" exec java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
    -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging="$PWD/target/start.log" \
    -Dstub.folder="$folder" org.junit.runner.JUnitCore stubs.Start
