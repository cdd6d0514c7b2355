#!/usr/bin/env bash
# Prepares a Debian 12 machine (run as root; safe to run again): the Debian packages the build and the
# app need, the server names pointed at this machine, and the key stores of the stand-in server
# (tools/stub.p12: its key; tools/trust.p12: its certificate, trusted by the app's JVM; password changeit).
set -euo pipefail
cd "$(dirname "$0")/.."

packages="aapt android-framework-res ffmpeg iputils-ping"
if [ "$(dpkg-query -W -f='${db:Status-Status}\n' $packages 2>/dev/null | grep -cx installed)" != 4 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $packages
fi

for name in www.google.com videostatus-api.example adsettings-api.example; do
  grep -qxF "127.0.0.1 $name" /etc/hosts || echo "127.0.0.1 $name" >> /etc/hosts
done

if [ ! -f tools/stub.p12 ]; then
  rm -f tools/trust.p12
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=videostatus-api.example \
    -ext SAN=dns:videostatus-api.example,dns:adsettings-api.example,dns:www.google.com \
    -keystore tools/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
if [ ! -f tools/trust.p12 ]; then
  keytool -exportcert -alias stub -keystore tools/stub.p12 -storepass changeit -rfc -file tools/stub.crt
  keytool -importcert -noprompt -alias stub -file tools/stub.crt \
    -keystore tools/trust.p12 -storetype PKCS12 -storepass changeit
fi
