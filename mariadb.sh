#!/bin/bash
# Makes MariaDB ready for the tests and the example: installs Debian's mariadb-server when it is
# missing, starts it, creates the user, the test database and the two stand-in databases that
# stubs/mssql.sql and stubs/oracle.sql fill. Run as root. Settings, with this machine's defaults:
# JSQL_HOST, JSQL_PORT, JSQL_USER, JSQL_PASSWORD; the tests read the same ones.
set -e
cd "$(dirname "$0")"
JSQL_PORT=${JSQL_PORT:-3306}
JSQL_USER=${JSQL_USER:-jsql}
JSQL_PASSWORD=${JSQL_PASSWORD:-jsql}
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(setsid mariadbd --user=mysql --port="$JSQL_PORT" >/dev/null 2>&1 &)
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS jsql_test;
DROP DATABASE IF EXISTS jsql_mssql;
CREATE DATABASE jsql_mssql;
DROP DATABASE IF EXISTS jsql_oracle;
CREATE DATABASE jsql_oracle;
CREATE USER IF NOT EXISTS '$JSQL_USER'@'%' IDENTIFIED BY '$JSQL_PASSWORD';
CREATE USER IF NOT EXISTS '$JSQL_USER'@'localhost' IDENTIFIED BY '$JSQL_PASSWORD';
GRANT ALL ON jsql_test.* TO '$JSQL_USER'@'%', '$JSQL_USER'@'localhost';
GRANT ALL ON jsql_mssql.* TO '$JSQL_USER'@'%', '$JSQL_USER'@'localhost';
GRANT ALL ON jsql_oracle.* TO '$JSQL_USER'@'%', '$JSQL_USER'@'localhost';
SQL
mariadb jsql_mssql < stubs/mssql.sql
mariadb jsql_oracle < stubs/oracle.sql
