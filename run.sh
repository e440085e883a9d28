#!/bin/sh
# Starts a MIDlet of one module in MicroEmulator's window, after `mvn install`.
# usage: ./run.sh <module folder> <emulator options> <MIDlet class>
# e.g.   ./run.sh 010_fullscreen --resizableDevice 128 116 example.FullCnExample
# With no display: xvfb-run -a ./run.sh ...
J="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
cd "$(dirname "$0")" || exit 1
m="$1"
shift
exec java -cp "$J:$m/target/classes:stubs/target/classes" org.microemu.app.Main "$@"
