#!/bin/bash
# Starts Debian's janus in the background with the configuration in this folder (WebSocket API on
# ws://127.0.0.1:8188, streaming mountpoint 1, video room 100002) and waits until the port answers.
# Log and pid file go to $JANUS_RUN_DIR (default /tmp/darkforest-janus). Does nothing if 8188 already answers.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
run_dir="${JANUS_RUN_DIR:-/tmp/darkforest-janus}"
port=8188

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null
}

if answers; then
    echo "janus: port $port already answers"
    exit 0
fi
command -v janus >/dev/null || { echo "janus: not installed (apt-get install janus)" >&2; exit 1; }
mkdir -p "$run_dir"
setsid janus -F "$here" -o -L "$run_dir/janus.log" -N </dev/null >/dev/null 2>&1 &
echo $! > "$run_dir/janus.pid"
for i in $(seq 1 100); do
    if answers; then
        echo "janus: started (pid $(cat "$run_dir/janus.pid"), log $run_dir/janus.log)"
        exit 0
    fi
    if ! kill -0 "$(cat "$run_dir/janus.pid")" 2>/dev/null; then
        echo "janus: exited; see $run_dir/janus.log" >&2
        tail -20 "$run_dir/janus.log" >&2
        exit 1
    fi
    sleep 0.2
done
echo "janus: port $port did not answer in 20 s; see $run_dir/janus.log" >&2
exit 1
