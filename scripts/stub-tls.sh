#!/usr/bin/env bash
# Makes target/stub/{server.p12,trust.p12,hosts}: a self-signed cert for the app's hard-coded
# hosts, a trust store holding it, and a hosts file mapping those names to 127.0.0.1.
set -euo pipefail
OUT=${1:?outdir}
HOSTS="a.4cdn.org i.4cdn.org t.4cdn.org s.4cdn.org boards.4chan.org sys.4chan.org 8ch.net media.8ch.net sys.8ch.net api.420chan.org boards.420chan.org lainchan.org"
mkdir -p "$OUT"
if [ ! -f "$OUT/trust.p12" ]; then
  SAN=$(printf 'dns:%s,' $HOSTS); SAN=${SAN%,}
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=a.4cdn.org" -ext "SAN=$SAN" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/stub.crt" >/dev/null
  keytool -importcert -noprompt -alias stub -file "$OUT/stub.crt" \
    -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
echo "127.0.0.1 localhost $(hostname) $HOSTS" > "$OUT/hosts"
