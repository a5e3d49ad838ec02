#!/usr/bin/env bash
# Compiles all of src/main/java (pending list ignored) into its own folder and prints the errors.
# Usage: tools/check.sh NAME [grep-pattern]   (NAME: a folder name under /tmp/check-NAME)
cd "$(dirname "$0")/.."
out=/tmp/check-$1; mkdir -p $out
mvn -o -q -B compile -Dsrc=src/main/java -DbuildDir=$out > $out/log 2>&1
grep -E '^\[(ERROR|WARNING)\].*(\.kt|\.java)' $out/log | grep ERROR | sed 's#file://##; s#'$PWD'/##' | sort -u | grep -E "${2:-.}"
echo "errors: $(grep -cE '^\[ERROR\].*(\.kt|\.java)' $out/log)"
