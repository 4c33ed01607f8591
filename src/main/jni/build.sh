#!/bin/sh
# Builds the app's JNI libraries for this machine into $2, against the JDK at $1 and Debian's FFmpeg.
set -e
JDK=$1; OUT=$2; SRC=$(dirname "$0")
mkdir -p "$OUT"
CC="gcc -shared -fPIC -O2 -Wall -I$JDK/include -I$JDK/include/linux"
$CC -o "$OUT/libffmpeg.so" "$SRC/ffmpeg.c" -Wl,--no-as-needed -lavformat -lavcodec -lswscale -lavutil
$CC -o "$OUT/libvideojni.so" "$SRC/videojni.c" -lavcodec -lswscale -lavutil
$CC -o "$OUT/libaudiojni.so" "$SRC/audiojni.c" -lavcodec -lavutil
$CC -o "$OUT/libRtsp.so" "$SRC/rtsp.c" -lavformat -lavcodec -lavutil -lpthread
