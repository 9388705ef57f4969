#!/bin/bash
# The start (README, Start): builds the app, runs the stand-in recorder on 127.0.0.1:37777 as its
# own process, and runs the app in Robolectric from SplashActivity until the live preview shows
# (the StartApp test), which prints the screen it reached and saves target/start-screen.png. The
# recorder stops when this script ends.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes recorder.StandInRecorder --port 37777 &
RECORDER=$!
trap 'kill $RECORDER 2>/dev/null || true' EXIT
until (echo > /dev/tcp/127.0.0.1/37777) 2>/dev/null; do
	kill -0 $RECORDER
	sleep 0.2
done
mvn -B -q test -Dtest=StartApp
