#!/usr/bin/env bash
# Starts the app: builds it, then launches MainActivity under Robolectric with the console that
# plays the Dart side reading standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -Dstyle.color=never -Dkotlin.compiler.daemon=false process-test-classes </dev/null >&2
exec java -Xss8m --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Drobolectric.logging=stderr -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" dartside.ConsoleKt
