#!/usr/bin/env bash
# Starts the APNs and FCM stand-ins, then the server stand-in with the push component
# (config stubs/push.properties); stanzas in on standard input, out on standard output.
# Needs root: the APNs stand-in listens on port 443, the port the code names.
set -e
cd "$(dirname "$0")/.."
if [ ! -d target/classes ] || [ ! -f target/classpath.txt ]; then
	mvn -B -q -DskipTests package </dev/null >&2
	mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
fi
bash stubs/keys.sh target </dev/null
cp="target/classes:$(cat target/classpath.txt)"
key=$(sed -n 's|^push/fcm-xmpp-api/server-key *= *||p' stubs/push.properties)

java -cp "$cp" pushservers.ApnsServer --port 443 --keystore target/server.p12 --password changeit \
	--unregistered 0badc0de0badc0de >target/apns-server.log 2>&1 &
apns=$!
java -cp "$cp" pushservers.FcmServer --port 5235 --keystore target/server.p12 --password changeit \
	--server-key "$key" >target/fcm-server.log 2>&1 &
fcm=$!
trap 'kill $apns $fcm 2>/dev/null' EXIT

for port in 443 5235; do
	until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do
		kill -0 $apns $fcm 2>/dev/null || { echo "a stand-in failed, see target/*-server.log" >&2; exit 1; }
		sleep 0.2
	done
done

java -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/truststore.p12 \
	-Djavax.net.ssl.trustStorePassword=changeit -cp "$cp" telnolor.server.XMPPServer stubs/push.properties
