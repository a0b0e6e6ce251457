#!/usr/bin/env bash
# Builds the install folder and starts Central's programs from it (the Linux counterpart of the Windows install).
#   bin/central.sh setup              build, then make the install folder (default run/, or $CENTRAL_HOME)
#   bin/central.sh service            the Central service (Derby on 1527, status port 63207, IP watchdog)
#   bin/central.sh web start|stop     Tomcat 9 with the Central web application (port 8080)
#   bin/central.sh tool               the Central tool (SWT)
#   bin/central.sh main CLASS [ARGS]  any main class (device emulator, dev mains) from the install folder
set -euo pipefail
REPO=$(cd "$(dirname "$0")/.." && pwd)
RUN=${CENTRAL_HOME:-$REPO/run}
export PATH="$REPO/stubs:$PATH" CENTRAL_HOME="$RUN" CENTRAL_REPO="$REPO"
JOPTS="--add-opens java.base/java.lang=ALL-UNNAMED"
java_in_run() { cd "$RUN" && exec java $JOPTS -cp "$RUN/classes:$RUN/lib/*" "$@"; }

case "${1:-}" in
setup)
  (cd "$REPO" && mvn -B -q package -DskipTests -DbuildDir="$RUN/build" \
     && mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$RUN/lib" -DbuildDir="$RUN/build")
  mkdir -p "$RUN/logs"
  rm -rf "$RUN/classes" && cp -r "$RUN/build/classes" "$RUN/classes"
  [ -f "$RUN/settings.ini" ] || cp "$REPO/src/main/install/settings.ini" "$RUN/"
  if [ ! -d "$RUN/management_install" ] && [ ! -d "$RUN/management_run" ]; then
    (cd "$RUN" && java -cp "$RUN/lib/*" -Dij.database="jdbc:derby:management_install;create=true" \
       org.apache.derby.tools.ij "$REPO/src/main/install/schema.sql" > "$RUN/logs/schema.log")
    grep -q "ERROR" "$RUN/logs/schema.log" && { echo "schema errors: see $RUN/logs/schema.log"; exit 1; }
  fi
  [ -f "$RUN/moxa_cert" ] || keytool -genkeypair -alias central -keyalg RSA -keysize 2048 -validity 3650 \
     -dname "CN=Central" -storetype JKS -keystore "$RUN/moxa_cert" -storepass CHANGE_ME -keypass CHANGE_ME
  if [ ! -d "$RUN/tomcat_x64" ]; then
    zip=$(ls ~/.m2/repository/org/apache/tomcat/tomcat/*/tomcat-*.zip 2>/dev/null | head -1 || true)
    [ -n "$zip" ] || { (cd "$REPO" && mvn -B -q dependency:get -Dartifact=org.apache.tomcat:tomcat:9.0.98:zip); \
                       zip=$(ls ~/.m2/repository/org/apache/tomcat/tomcat/9.0.98/tomcat-9.0.98.zip); }
    tmp=$(mktemp -d); unzip -q "$zip" -d "$tmp"; mv "$tmp"/apache-tomcat-* "$RUN/tomcat_x64"; rm -rf "$tmp"
    rm -rf "$RUN/tomcat_x64/webapps/"*; chmod +x "$RUN/tomcat_x64/bin/"*.sh
  fi
  rm -rf "$RUN/tomcat_x64/webapps/ROOT"; cp "$RUN/build/central.war" "$RUN/tomcat_x64/webapps/ROOT.war"
  echo "install folder ready: $RUN" ;;
service)
  java_in_run -Dcentral.proc=central_service.exe com.peldara.iw.windowsService.CentralMainService ;;
web)
  cd "$RUN"
  export CATALINA_HOME="$RUN/tomcat_x64" CATALINA_PID="$RUN/tomcat_x64/tomcat.pid"
  export CATALINA_OPTS="$JOPTS -Dcentral.proc=central_tomcat.exe"
  exec "$CATALINA_HOME/bin/catalina.sh" "${2:-run}" ;;
tool)
  java_in_run -Dcentral.proc=central_tool.exe com.iw.tool.CentralTool ;;
main)
  shift; java_in_run "$@" ;;
*) sed -n '2,8p' "$0"; exit 2 ;;
esac
