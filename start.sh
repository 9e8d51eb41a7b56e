#!/usr/bin/env bash
# Starts the program: builds it, launches MainActivity from the manifest under Robolectric (the Android host),
# keeps its main looper going for HOST_SECONDS (20 by default), prints the texts on screen as they change and
# saves a PNG of the window to target/mainactivity.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false -Dhost.seconds="${HOST_SECONDS:-20}"
