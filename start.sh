#!/usr/bin/env bash
# The one start command: README "Run" steps 1-3. MariaDB (if not running) and the Hive metastore
# stand-in (once), the hosts of stubs/ in the background (kept if already up), then the app in front.
set -euo pipefail
cd "$(dirname "$0")"

# 1. MariaDB and the Hive metastore stand-in
start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
for i in $(seq 1 60); do
  mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break
  sleep 1
done
if ! mariadb -uroot hive -e 'select 1 from SDS limit 1' >/dev/null 2>&1; then
  mariadb -uroot -e 'CREATE DATABASE IF NOT EXISTS hive' && mariadb -uroot hive < stubs/hive/metastore.sql
fi

# 2. the hosts, in the background; stop them with: kill $(cat target/hosts.pid)
if [ -f target/hosts.pid ] && kill -0 "$(cat target/hosts.pid)" 2>/dev/null; then
  echo "hosts already up (pid $(cat target/hosts.pid))"
else
  mkdir -p target
  mvn -q test-compile exec:java@hosts > target/hosts.log 2>&1 &
  hosts=$!
  until grep -q '^hosts up' target/hosts.log; do
    kill -0 $hosts 2>/dev/null || { echo "the hosts did not start, see target/hosts.log"; exit 1; }
    sleep 1
  done
  grep '^hosts up' target/hosts.log
fi

# 3. the app at http://127.0.0.1:8000/
PATH=$PWD/stubs/bin:$PATH exec mvn jetty:run-exploded
