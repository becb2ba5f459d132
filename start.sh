#!/usr/bin/env bash
# Builds the stand-in server and the plug-in, puts the plug-in jar into run/plugins/ and starts
# the stand-in server's console in run/. Extra arguments go to the JVM (e.g. -Dname=value).
set -euo pipefail
cd "$(dirname "$0")"
case "$(uname -m)" in
  aarch64|arm64) arch=arm64 ;;
  *) arch=amd64 ;;
esac
export JAVA_HOME="${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-$arch}"
export PATH="$JAVA_HOME/bin:$PATH"
mvn -q -B -DskipTests package
mkdir -p run/plugins
cp plugin/target/VystormAntiXray.jar run/plugins/
cd run
exec java --sun-misc-unsafe-memory-access=allow "$@" -jar ../stubs/target/vystormantixray-stubs-1.0.0-server.jar
