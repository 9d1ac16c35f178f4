#!/usr/bin/env bash
# Stand-in for the app's backend (for runs and tests): makes the stub server's key store and the matching trust store.
# Usage: make-keys.sh OUTPUT_DIR   (writes stub-keystore.p12, stub-cert.pem, stub-truststore.p12; password changeit)
set -euo pipefail
out="${1:?usage: make-keys.sh OUTPUT_DIR}"
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
hosts="$here/hosts"
keytool="keytool"
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then keytool="$JAVA_HOME/bin/keytool"; fi
ks="$out/stub-keystore.p12"; ts="$out/stub-truststore.p12"; pem="$out/stub-cert.pem"
mkdir -p "$out"
# Already made, and made after the last change to the hosts file: nothing to do.
if [ -f "$ks" ] && [ -f "$ts" ] && [ ! "$hosts" -nt "$ks" ]; then exit 0; fi
rm -f "$ks" "$ts" "$pem"
san="$(awk '!/^[[:space:]]*#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stub -keystore "$ks" -storetype PKCS12 -storepass changeit -file "$pem"
# Certificate left unencrypted and no MAC, so the JVM can read the trust store without
# -Djavax.net.ssl.trustStorePassword (with it, it works too).
"$keytool" -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias stub -file "$pem" -storetype PKCS12 -keystore "$ts" -storepass changeit
