#!/usr/bin/env bash
# Starts the stand-ins for the licence server and the update server (nginx.conf) on
# 127.0.0.1:443, after making, once, a self-signed certificate for both names and the trust store
# run/truststore.p12 (password changeit) that the JVM is given with -Djavax.net.ssl.trustStore.
# usage: serve.sh [start|stop]
set -euo pipefail
cd "$(dirname "$0")"; RUN=$PWD/run
[ ! -f "$RUN/nginx.pid" ] || kill "$(cat "$RUN/nginx.pid")" 2>/dev/null || true
[ "${1:-start}" = stop ] && exit 0
mkdir -p "$RUN/updates"
if [ ! -f "$RUN/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stand-ins \
    -addext "subjectAltName=DNS:license-server.example,DNS:updates.example" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stand-ins -file "$RUN/cert.pem" -storetype PKCS12 \
    -keystore "$RUN/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
sleep 0.2
nginx -p "$RUN/" -e "$RUN/error.log" -c "$PWD/nginx.conf"
echo "stand-ins on 127.0.0.1:443; update folder: $RUN/updates"
