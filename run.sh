#!/usr/bin/env bash
# Starts the SIP registrar (Kamailio, kamailio/) and the billing stand-in (stubs/) on 127.0.0.1, then
#   ./run.sh test                                  builds the app and runs its tests
#   ./run.sh start [-Dusername=U -Dpassword=P]     starts the app from its launcher under Robolectric
# Both servers stop when it ends; their logs are in target/run.
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-test}
shift || true
run=$PWD/target/run
mkdir -p "$run"
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
kamailio -f kamailio/kamailio.cfg -A "DBURL=\"text://$PWD/kamailio/db\"" -DD -E -w "$run" -P "$run/kamailio.pid" \
    > "$run/kamailio.log" 2>&1 &
java stubs/BillingServer.java 8480 stubs/rates.csv stubs/accounts.csv > "$run/billing.log" 2>&1 &
for _ in $(seq 150); do
    (exec 3<>/dev/tcp/127.0.0.1/8480) 2>/dev/null && break
    sleep 0.2
done

case "$mode" in
    test) mvn -B test "$@" ;;
    start) mvn -B -q test -Dtest=StartApp "$@" ;;
    *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
