#!/bin/sh
# Starts the stand-in host (stubs/src/main/java/standin/Host.java) with the mod, Mixin applied by the stubs jar's
# agent, and Mojang's URLs pointed at the Mojang stand-in on this machine. Build first (see README).
cd "$(dirname "$0")/.." || exit 1
stubs=$(tr ':' '\n' < target/classpath.txt | grep strayskins-stubs)
exec java -javaagent:"$stubs" -Djdk.net.hosts.file=stubs/mojang.hosts \
  -Djavax.net.ssl.trustStore=target/mojang-standin.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -cp "target/classes:$(cat target/classpath.txt)" standin.Host "$@"
