#!/usr/bin/env bash
# Starts the backend replacement (stubs/server) on 127.0.0.1:443, making its TLS key pair and
# the trust store the test JVM uses (stubs/gen, not committed) when they are missing.
# Harmless when the server is already up; --restart stops a running one first.
set -e
cd "$(dirname "$0")"
mkdir -p gen
if [ "$1" = --restart ] && [ -f gen/server.pid ]; then
  kill "$(cat gen/server.pid)" 2>/dev/null || true
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || break; sleep 0.1; done
fi
if [ ! -f gen/server.p12 ] || [ ! -f gen/truststore.p12 ]; then
  rm -f gen/server.p12 gen/truststore.p12 gen/server.cer
  san=$(grep -v '^#' hosts | tr ' ' '\n' | grep '\.' | grep -v '^127\.' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "SAN=$san" -storetype PKCS12 -keystore gen/server.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore gen/server.p12 -storepass changeit -file gen/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file gen/server.cer -storetype PKCS12 \
    -keystore gen/truststore.p12 -storepass changeit >/dev/null 2>&1
fi
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  echo "stub server already up"
  exit 0
fi
rm -rf gen/classes
javac -encoding UTF-8 -d gen/classes server/*.java
nohup java -cp gen/classes StubServer gen/server.p12 443 > gen/server.log 2>&1 &
echo $! > gen/server.pid
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && { echo "stub server up"; exit 0; }
  sleep 0.1
done
echo "stub server did not start:"; cat gen/server.log; exit 1
