#!/usr/bin/env bash
# Starts the program's MariaDB on loopback (its own data folder under target/) unless one already answers
# on the port that the settings file names. Usage: scripts/mariadb.sh [settings file]
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
settings=${1:-$top/config/qms.properties}
setting() { sed -n "s/^$1=//p" "$settings" | tail -n 1; }
port=$(setting DATABASE_PORT); user=$(setting DATABASE_USER); password=$(setting DATABASE_PASSWORD)
port=${port:-3307}
if mariadb-admin --protocol=tcp -h 127.0.0.1 -P "$port" -u "$user" -p"$password" ping >/dev/null 2>&1; then
	exit 0
fi
data=$top/target/mariadb
socket=/tmp/qms-mariadb-$port.sock
if [ ! -d "$data/mysql" ]; then
	mkdir -p "$data"
	mariadb-install-db --no-defaults --datadir="$data" --user="$(id -un)" --auth-root-authentication-method=normal \
		--skip-test-db >"$top/target/mariadb-install.log" 2>&1
fi
mariadbd --no-defaults --datadir="$data" --port="$port" --bind-address=127.0.0.1 --socket="$socket" \
	--pid-file="$data/mariadb.pid" --user="$(id -un)" >"$top/target/mariadb.log" 2>&1 &
for _ in $(seq 60); do
	mariadb-admin --socket="$socket" -u root ping >/dev/null 2>&1 && break
	sleep 1
done
mariadb --socket="$socket" -u root <<SQL
CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'%';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'localhost';
SQL
