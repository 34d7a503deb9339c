#!/bin/sh
# Run by exec-maven-plugin (generate-test-resources): the CRM stand-in's key and certificate (one cert
# naming every fixed CRM host), a trust store holding that cert, and a hosts file mapping those names to
# 127.0.0.1. surefire's argLine points the JVM at them (jdk.net.hosts.file, javax.net.ssl.trustStore).
set -e
D=$PWD/target/standin
HOSTS="api.pipedrive.com oauth.pipedrive.com api.capsulecrm.com my.agiled.app api.getbase.com app.onepagecrm.com api.pipelinedeals.com api.prosperworks.com api.apptivo.com www.apptivo.com secure.solve360.com secure.workbooks.com"
mkdir -p "$D"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$D/hosts"
[ -f "$D/truststore.p12" ] && exit 0
SAN="ip:127.0.0.1,dns:localhost"; for h in $HOSTS; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -noprompt -alias crm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=crm-standin \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore "$D/server.p12" -storepass standin -keypass standin
keytool -exportcert -alias crm -keystore "$D/server.p12" -storepass standin -file "$D/crm.cer"
keytool -importcert -noprompt -alias crm -file "$D/crm.cer" -storetype PKCS12 -keystore "$D/truststore.p12" -storepass standin
