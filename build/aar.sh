#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars: their classes go into
# target/classes (androidx.test ones into target/test-classes), their res into aapt's run, which
# makes R for the app and each AAR package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# The app's classes are compiled anew each time: R's ids are inlined into them, and the
# RadioNNNNNN$NN files share javac's names for anonymous classes.
rm -rf "$T/aar" "$T/generated-sources/r" "$T/classes/net/mivorio" "$T/test-classes/net/mivorio"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*) dest="$T/test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  fi
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -0 wav -0 mp3 \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
