#!/usr/bin/env bash
# Starts the app as a user would here: the stand-in (stubs/), then MainActivity under Robolectric.
# Usage: ./start.sh ["text shared to the app, e.g. https://x.com/ada/status/1870000000000000001"]
cd "$(dirname "$0")" && mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dshare="${1:-}"
