#!/usr/bin/env bash
# Makes, under $1 (default target/), the keys, certificates and hosts file that point the APNs and
# FCM host names at the local stand-ins. Only missing files are made.
set -e
dir="${1:-target}"
mkdir -p "$dir"
cd "$dir"

if [ ! -f server.p12 ]; then
	keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server -dname CN=localhost \
		-ext SAN=dns:api.push.apple.com,dns:api.sandbox.push.apple.com,dns:fcm-xmpp.googleapis.com,dns:localhost \
		-storetype PKCS12 -keystore server.p12 -storepass changeit 2>/dev/null
	rm -f truststore.p12
fi
if [ ! -f truststore.p12 ]; then
	keytool -exportcert -alias server -keystore server.p12 -storepass changeit -rfc -file server.pem 2>/dev/null
	keytool -importcert -noprompt -alias server -file server.pem \
		-storetype PKCS12 -keystore truststore.p12 -storepass changeit 2>/dev/null
	rm -f server.pem
fi
for kind in client:"Apple Push Services" pushkit:"VoIP Services"; do
	[ -f "apns-${kind%%:*}.p12" ] || keytool -genkeypair -keyalg RSA -keysize 2048 -validity 365 -alias apns \
		-dname "UID=com.example.app, CN=${kind#*:}: com.example.app, O=Example, C=US" \
		-storetype PKCS12 -keystore "apns-${kind%%:*}.p12" -storepass secret 2>/dev/null
done
[ -f apns-key.p8 ] || openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out apns-key.p8
# jdk.net.hosts.file: an address, then the names it stands for
[ -f hosts ] || echo "127.0.0.1 api.push.apple.com api.sandbox.push.apple.com fcm-xmpp.googleapis.com localhost" > hosts
