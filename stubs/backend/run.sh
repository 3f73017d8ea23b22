#!/bin/sh
# Starts the stand-in for the app's backend on http://localhost:${PORT:-8080} (run from anywhere in the repo).
# Extra JVM settings can be passed in JAVA_OPTS, e.g. JAVA_OPTS=-Dbackend.schema=/path/to/schema.sql
set -e
cd "$(dirname "$0")/../.."
M2="${M2_REPO:-$HOME/.m2/repository}"
CP="$M2/org/xerial/sqlite-jdbc/3.45.1.0/sqlite-jdbc-3.45.1.0.jar:$M2/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar"
[ -f "$M2/org/xerial/sqlite-jdbc/3.45.1.0/sqlite-jdbc-3.45.1.0.jar" ] || mvn -q dependency:get -Dartifact=org.xerial:sqlite-jdbc:3.45.1.0
OUT="${TMPDIR:-/tmp}/stand-in-backend-classes"
mkdir -p "$OUT"
javac -cp "$CP" -d "$OUT" $(find stubs/backend/java -name '*.java')
exec java $JAVA_OPTS -cp "$OUT:$CP" com.garsavex.stubs.backend.BackendServer "${PORT:-8080}"
