#!/usr/bin/env bash
# Starts the stand-in game (not Minecraft) with the mod, after the README's build:
#   stubs/run.sh server [--port N]
#   stubs/run.sh client --gameDir DIR --username NAME --quickPlayMultiplayer HOST:PORT
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cp=$root/target/classpath.txt
[ -f "$cp" ] || mvn -q -f "$root/pom.xml" dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$cp"
case $1 in
  server) main=net.minecraft.server.Main side=SERVER ;;
  client) main=net.minecraft.client.main.Main side=CLIENT ;;
  *) echo "usage: $0 server|client [options]" >&2; exit 2 ;;
esac
shift
exec java -javaagent:"$root/stubs/target/snnas-stubs-1.0.jar=$side" -cp "$root/target/snnas-1.0.jar:$(cat "$cp")" $main "$@"
