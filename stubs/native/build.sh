#!/bin/sh
# Builds the wxcore stand-in (wxcore.c) into <out-dir>/libwxcore.so (default target/native).
# Usage: stubs/native/build.sh [out-dir]
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-target/native}
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
gcc -std=c99 -D_POSIX_C_SOURCE=200809L -D_DEFAULT_SOURCE -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/libwxcore.so" "$HERE/wxcore.c" -lm -pthread
