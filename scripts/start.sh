#!/usr/bin/env bash
# Starts the sites' stand-in server with its seed in its own process, then the app's home screen
# in Robolectric as its host; prints what the screen shows and writes target/home-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(tr ':' '\n' < target/classpath.txt | grep -v '\.aar$' | paste -sd:)"
java -cp "$CP" stubserver.StubServer stubs/seed/seed.json target/stub/server.p12 443 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=target/stub/hosts \
    -Djavax.net.ssl.trustStore=target/stub/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$CP" host.HomeScreen
