#!/usr/bin/env bash
# Builds the JNI stand-in library (all of stubs/native/*.c) with gcc for this machine, once under each
# name in stubs/native/names that the Java side loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}; mkdir -p $t/native
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
src=$(ls stubs/native/*.c 2>/dev/null || true)
[ -z "$src" ] && exit 0
gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o $t/native/libnrtcstub.so $src
for n in $(cat stubs/native/names 2>/dev/null); do cp $t/native/libnrtcstub.so $t/native/lib$n.so; done
