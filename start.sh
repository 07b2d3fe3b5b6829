#!/bin/bash
# Starts the app: builds it, then, inside a private network namespace (stubs/netns.sh), runs the
# stand-in project server with the example projects and the app under Robolectric beside it, which
# prints what its screen shows for the given seconds (20 by default). Needs root.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile surefire:help
stubs/netns.sh bash -c 'java -cp target/test-classes projectserver.ProjectServer target/example &
trap "kill $!" EXIT
mvn -B -o -q surefire:test -Dtest=AppLauncher -Dseconds="$0"' "${1:-20}"
