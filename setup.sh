#!/usr/bin/env bash
# Instala y arranca Firebird 3.0 (paquetes de Debian) y crea las dos bases con su esquema.
# Se puede correr varias veces.
set -euo pipefail
cd "$(dirname "$0")"
DATA=/var/lib/firebird/3.0/data
FB_USER=AJAX1
FB_PASSWORD=ajax1

if ! command -v isql-fb >/dev/null || ! [ -x /usr/sbin/fbguard ] || ! ldconfig -p | grep -q libfbclient.so.2; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird3.0-utils libfbclient2
fi

mkdir -p /run/firebird3.0
chown firebird:firebird /run/firebird3.0
escucha() { (exec 3<>/dev/tcp/localhost/3050) 2>/dev/null; }
# Por el puerto y no por pgrep: un fbguard muerto (zombi) no sirve
if ! escucha; then
    su -s /bin/sh firebird -c "/usr/sbin/fbguard -daemon -forever"
fi
for i in $(seq 30); do
    escucha && break
    sleep 1
done
if ! escucha; then
    tail -20 /var/log/firebird/firebird3.0.log >&2 || true
    echo "Firebird no escucha en localhost:3050" >&2
    exit 1
fi

. /etc/firebird/3.0/SYSDBA.password
isql() { isql-fb -q -user "$ISC_USER" -password "$ISC_PASSWORD" "$@"; }

for n in 0 1; do
    db="$DATA/ajax1_$n.fdb"
    [ -f "$db" ] && continue
    echo "CREATE DATABASE 'localhost:$db' DEFAULT CHARACTER SET UTF8;" | isql
    isql "localhost:$db" -i "src/main/sql/ajax1_$n.sql"
    tables=$(sed -n 's/^CREATE TABLE \([A-Z_]*\).*/\1/p' "src/main/sql/ajax1_$n.sql")
    { echo "CREATE OR ALTER USER $FB_USER PASSWORD '$FB_PASSWORD';"
      for t in $tables; do echo "GRANT ALL ON $t TO USER $FB_USER;"; done
      echo "COMMIT;"; } | isql "localhost:$db"
done
echo "Firebird listo: $DATA/ajax1_0.fdb y $DATA/ajax1_1.fdb"
