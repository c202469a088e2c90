#!/bin/sh
# Builds the stand-in JNI libraries (libmad.so, libShineCamera.so) into $1 with the JDK at $2.
# Run by the Maven build (antrun, generate-sources). Needs gcc and libmad0-dev.
set -e
out=$1
jdk=$2
src=$(dirname "$0")
mkdir -p "$out"
inc="-I$jdk/include -I$jdk/include/linux"
# the output is called libmad.so too: link Debian's libmad by its soname, not by -lmad
gcc -O2 -fPIC -shared $inc -o "$out/libmad.so" "$src/mad.c" -l:libmad.so.0 -lpthread
gcc -O2 -fPIC -shared $inc -o "$out/libShineCamera.so" "$src/ShineCamera.c"
