#!/usr/bin/env bash
# The program's start: the services from stubs/, then the app under Robolectric from
# MateApplication and SplashActivity on (StartApp); screens and log land in target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/start-services.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
ls target/screens
