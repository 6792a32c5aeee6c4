#!/usr/bin/env bash
# Starts the loader from this checkout beside the Tomcat manager stand-in (stubs/TomcatManager.java):
# makes the key store and the run folders that conf/server.properties points at, starts the
# stand-in in the background and the loader in the foreground.
set -e
cd "$(dirname "$0")/.."
[ -f LicenseKey ] || keytool -genkeypair -alias loader -keyalg RSA -dname CN=localhost -keystore LicenseKey \
    -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD
mkdir -p tomcat/webapps tomcat/common/lib tomcat/common/classes tomcat/conf logs
[ -f tomcat/conf/server.xml ] || cp stubs/server.xml tomcat/conf/server.xml
setting() { sed -n "s/^$1=//p" src/main/resources/conf/server.properties; }
java stubs/TomcatManager.java "$(setting tomcatPort)" "$(setting tomcatRealm)" "$(setting tomcatAdmin)" \
    "$(setting tomcatPassword)" &
trap "kill $!" EXIT
mvn -q compile exec:java
