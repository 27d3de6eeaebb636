#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks every AAR dependency, puts its jars on the
# class path (target/classes) and runs aapt over the app's res/ and the AARs' res/, giving
# jp.ixsavel.R, the libraries' R classes, the resource apk and Robolectric's test_config.properties.
# Arguments: the build directory, then the AAR files.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
out=$1; shift
mkdir -p "$out"/aar "$out"/classes "$out"/generated-sources/r "$out"/test-classes/com/android/tools
resdirs=(-S src/main/res)
pkgs=()
for aar in $(printf '%s\n' "$@" | sort); do
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  g=$(dirname "$(dirname "$(dirname "$aar")")"); g=${g#*repository/}; g=${g//\//.}
  d=$out/aar/${g}_${a}_${v}
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"/classes; done
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$p" in me.dm7.barcodescanner.*|"") ;; *) pkgs+=("$p") ;; esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resdirs[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$extra" -J "$out"/generated-sources/r -F "$out"/resources.ap_
# The app's sources hold jp.ixsavel.Manifest (the permission names) themselves.
rm -f "$out"/generated-sources/r/jp/ixsavel/Manifest.java
cat > "$out"/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=jp.ixsavel
P
