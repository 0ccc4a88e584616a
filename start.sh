#!/usr/bin/env bash
# Starts the vendor server stand-in and the stand-in IDE with the plug-in, on the project folder given
# (default: the current folder), or runs the appStarter command given instead. Commands are read from stdin (the
# README lists them): open FILE [OFFSET] | action ID | toolwindow ID | link TEXT | settings | tick TEXT | ... | quit.
# Build first: mvn -B verify (or -DskipTests).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
# a folder is opened as the project; another first argument is an appStarter's command, handed on as it is
if [ -d "${1:-.}" ]; then project="$(cd "${1:-.}" && pwd)"; else project="$1"; fi
cp="$here/001_com/target/obrolin-plugin-1.0-SNAPSHOT.jar:$here/001_com/target/lib/*"
[ -f "$here/001_com/target/obrolin-plugin-1.0-SNAPSHOT.jar" ] || (cd "$here" && mvn -B -q install -DskipTests)
port="${OBROLIN_STANDIN_PORT:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}"
java -cp "$cp" standin.server.VendorServer "$port" &
server=$!
# the textual completion server stand-in, with a certificate made at its start that only this IDE run trusts
tport="$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')"
cert="$(mktemp -d)/textual.pem"
java -cp "$cp" standin.server.TextualServer "$tport" "$cert" &
textual=$!
trap 'kill $server $textual 2>/dev/null' EXIT
for p in "$port" "$tport"; do for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"$p") 2>/dev/null && break; sleep 0.1; done; done
java -Djava.awt.headless=true -Dobrolin.url="http://127.0.0.1:$port" \
     -Dobrolin.sentry.dsn="http://public@127.0.0.1:$port/1" \
     -Dobrolin.textual.server=127.0.0.1 -Dobrolin.textual.port="$tport" -Dstandin.trusted.certificates="$cert" \
     -cp "$cp" standin.host.Launcher "$project"
