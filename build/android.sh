#!/bin/bash
# Build step run by Maven (generate-sources): puts the AAR libraries' classes on the class path,
# makes the R classes and the resource package with Debian's aapt, writes Robolectric's
# test_config.properties and compiles the native audio encoder with gcc.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/native" "$T/classes/com/android/tools"
RES="-S res"
PKGS=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j" -x 'META-INF/*' || [ $? = 11 ]); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.mivaro.live.magic_live_ui --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
if [ -f src/main/c/audioEncoder.c ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/audioEncoder.c \
    -o "$T/native/libaudioEncoder.so" -lavcodec -lavutil -lswresample
fi
