#!/usr/bin/env bash
# Starts or stops the stand-ins of the remote services, for a run of the program on this machine
# (see README, "Stand-ins"). Needs the stubs compiled (mvn -B test-compile, or the build with
# -Dbuild.dir=DIR and BUILD_DIR=DIR here), the /etc/hosts line, and root for port 443.
#   start: makes the stand-in certificates (stubs/run), then starts, logging to stubs/run/*.log,
#          the update server       http://127.0.0.1:65080/   folder stubs/www/updates
#          the HTTPS hosts         https://127.0.0.1:443/    folder stubs/www/hosts (by host name)
#          statistics, telemetry   https://127.0.0.1:65081/  recorded in stubs/run/records
#   stop:  stops what start started.
set -euo pipefail
cd "$(dirname "$0")"
B=../${BUILD_DIR:-target}
RUN=run
CP="$B/test-classes:$B/classes:$B/lib/*"
[ -d "$B/lib" ] || CP="$B/test-classes:$B/classes:$(cd .. && mvn -q -B dependency:build-classpath -Dmdep.outputFile=/dev/stdout)"

start() {
    local name=$1; shift
    nohup java -cp "$CP" "$@" >"$RUN/$name.log" 2>&1 &
    echo $! >"$RUN/$name.pid"
}

case "${1:-start}" in
start)
    mkdir -p "$RUN"
    java -cp "$CP" stubs.certs.StandInCertificates "$RUN" www/hosts
    start updates stubs.files.FolderServer 65080 www/updates
    start hosts stubs.files.FolderServer --https "$RUN" --hosts --client-cert certificate-files.example 443 www/hosts
    start records stubs.recorder.RecordingServer --https "$RUN" 65081 "$RUN/records"
    sleep 2
    tail -n 1 "$RUN"/updates.log "$RUN"/hosts.log "$RUN"/records.log
    ;;
stop)
    for p in "$RUN"/*.pid; do
        [ -e "$p" ] || continue
        kill "$(cat "$p")" 2>/dev/null || true
        rm -f "$p"
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
