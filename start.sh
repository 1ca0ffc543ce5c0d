#!/usr/bin/env bash
# Builds the client and the stand-in game server, starts the stand-in on 127.0.0.1:19128
# (log in target/stub-server.log) and the MIDlet in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile
java -cp target/test-classes StubServer 19128 > target/stub-server.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --propertiesjad src/main/jad/game.jad --resizableDevice 240 320 "$@" GameMidlet
