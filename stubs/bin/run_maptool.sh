#!/bin/sh
# Stand-in for the external map program (stubs/): not part of the console. The console runs
# <bin folder>/run_maptool.sh <bin folder> <program arguments>; with -DNORVIVEX_LOCAL_RUN=true
# -Dnorvivex.BIN_FOLDER=stubs/bin it finds this script, which runs MapProgram.java (JDK only).
BIN="$1"; shift
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" "$BIN/MapProgram.java" "$@"
