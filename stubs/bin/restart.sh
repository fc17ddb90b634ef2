#!/bin/sh
# Stand-in for the product's restart.sh (test/CI helper, not project code): restarts nothing, only
# appends what it was asked to $STUB_LOG (default <project>/target/hosts/scripts.log) and exits 0.
log=${STUB_LOG:-$(cd "$(dirname "$0")/../.." && pwd)/target/hosts/scripts.log}
mkdir -p "$(dirname "$log")"
echo "$(date '+%Y-%m-%d %H:%M:%S') restart.sh $*" >> "$log"
exit 0
