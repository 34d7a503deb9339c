#!/bin/sh
# Run by exec-maven-plugin (generate-test-resources). The in-JVM HTTPS stand-ins (stubs/standin) answer for the
# fixed hosts the app calls. Every name in src/test/resources/hosts (append yours there) goes into one self-signed
# certificate: target/standin/server.p12 is the stand-ins' key, target/standin/truststore.p12 the JVM's trust store
# (surefire's argLine). Remade only when the hosts file changes.
set -e
H=src/test/resources/hosts
D=$PWD/target/standin
if [ -f "$D/hosts.stamp" ] && cmp -s "$H" "$D/hosts.stamp" && [ -f "$D/truststore.p12" ]; then exit 0; fi
rm -rf "$D"; mkdir -p "$D"
SAN=$(sed 's/#.*//' "$H" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$SAN,ip:127.0.0.1" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass standin -keypass standin -noprompt 2>/dev/null
keytool -exportcert -alias standin -keystore "$D/server.p12" -storepass standin -file "$D/standin.cer" 2>/dev/null
keytool -importcert -alias standin -file "$D/standin.cer" -keystore "$D/truststore.p12" -storetype PKCS12 \
  -storepass standin -noprompt 2>/dev/null
cp "$H" "$D/hosts.stamp"
