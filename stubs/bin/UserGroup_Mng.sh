#!/bin/sh
# Stand-in for UserGroup_Mng.sh, the OS user/group manager (test/CI helper, not project code): changes
# no users or groups, only appends what it was asked (--action=... --userName=... --groupName=...) to
# $STUB_LOG (default <project>/target/hosts/scripts.log) and exits 0.
log=${STUB_LOG:-$(cd "$(dirname "$0")/../.." && pwd)/target/hosts/scripts.log}
mkdir -p "$(dirname "$log")"
echo "$(date '+%Y-%m-%d %H:%M:%S') UserGroup_Mng.sh $*" >> "$log"
exit 0
