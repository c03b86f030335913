#!/bin/bash
# Starts the test RTMP server (nginx + rtmp module) on 127.0.0.1:1935 unless the port already
# listens, and prints where recordings go.
set -e
PREFIX=/tmp/rtmp
CONF="$(cd "$(dirname "$0")" && pwd)/nginx-rtmp.conf"
mkdir -p "$PREFIX/logs" "$PREFIX/rec"

listening() {
    (exec 3<>/dev/tcp/127.0.0.1/1935) 2>/dev/null
}

if listening; then
    echo "rtmp server already listening on 127.0.0.1:1935"
else
    nohup nginx -c "$CONF" -p "$PREFIX/" -e logs/error.log >"$PREFIX/logs/stdout.log" 2>&1 &
    echo $! >"$PREFIX/logs/server.pid"
    for i in $(seq 50); do
        listening && break
        sleep 0.1
    done
    if ! listening; then
        echo "rtmp server did not start, see $PREFIX/logs/error.log" >&2
        exit 1
    fi
    echo "rtmp server started (pid $(cat "$PREFIX/logs/server.pid")) on 127.0.0.1:1935"
fi
echo "publish to rtmp://127.0.0.1:1935/live/<name>; recordings: $PREFIX/rec/<name>.flv"
