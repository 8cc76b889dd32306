#!/bin/bash
# Build step (run by Maven at generate-sources): unpacks the library AARs and the
# viewpagerindicator apklib copied into target/aars, puts their classes on the class
# path (target/classes), and runs aapt to make R for the app and for each library
# that reads its own R, plus Robolectric's test_config.properties.
set -e
ROOT="$(pwd)"
T="$ROOT/target"
A="$T/aars"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=()
PKGS=()
for f in "$A"/*.aar; do
  [ -e "$f" ] || continue
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  fi
  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
    (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
    touch "$d/.unpacked"
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in "$A"/*.apklib; do
  [ -e "$f" ] || continue
  d="$A/viewpagerindicator"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f" && rm -rf libs)
  fi
  RES+=(-S "$d/res")
  PKGS+=(com.viewpagerindicator)
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${EXTRA:+--extra-packages "$EXTRA"}
mkdir -p "$T/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$ROOT/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  [ -d src/main/assets ] && echo "android_merged_assets=$ROOT/src/main/assets"
  echo "android_custom_package=cn.touchv.aj37cv1"
} > "$T/test-classes/com/android/tools/test_config.properties"
