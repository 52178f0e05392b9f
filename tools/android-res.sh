#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources, after maven-dependency-plugin has copied
# every AAR (direct + transitive) to target/aar/*.aar.
#  0. npm ci when node_modules is missing/stale
#  1. AAR classes -> target/classes (so javac and Robolectric see them; Maven won't put AARs on a class path)
#  2. aapt2: compile Capacitor res + each AAR's res + app res, link against framework-res.apk (API 29)
#     -> target/android/resources.ap_ (binary resources + merged assets) and R.java for the app,
#        com.getcapacitor.android, every AAR package and com.bytedance.android.openliveplugin
#  3. libauth-plugin-native.so for the host JVM, from src/main/cpp (see below)
#  4. Robolectric's test_config.properties (binary resource mode) on the test class path
set -euo pipefail
cd "${1:?usage: android-res.sh <project basedir>}"

# 0. @capacitor/android (Java source, res, assets) from npm, pinned by package-lock.json
[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund

T=target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
OUT=$T/android
GEN=$T/generated-sources/android-r
CFG=$T/test-classes/com/android/tools

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/flat" "$OUT/assets" "$GEN" "$T/classes" "$CFG"

pkgs=(com.getcapacitor.android com.bytedance.android.openliveplugin)
overlays=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$OUT/aar/$n
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    overlays+=(-R "$OUT/flat/$n.zip")
  fi
done

aapt2 compile --dir "$CAP/res" -o "$OUT/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$OUT/flat/app.zip"
# merged assets: Capacitor's (native-bridge.js) then the app's
cp -r "$CAP/assets/." "$OUT/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$OUT/assets/"

# All libraries are overlays, the app's res last so it wins (like Gradle's merge order).
# --stable-ids pins ids the source hard-codes (ResourceIds.layout.activity_splash = 2131427358 = 0x7f0b001e).
aapt2 link -o "$OUT/resources.ap_" \
  -I "$FW" \
  --manifest src/main/AndroidManifest.xml \
  --java "$GEN" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --auto-add-overlay \
  --stable-ids src/main/stable-ids.txt \
  --emit-ids "$OUT/ids.txt" \
  -A "$OUT/assets" \
  "${overlays[@]}" -R "$OUT/flat/capacitor.zip" -R "$OUT/flat/app.zip"

# AuthPlugin's static block does System.loadLibrary("auth-plugin-native"); without it the Bridge, built
# in BridgeActivity.onStart, fails. Built for this machine; tests and the start find it through
# -Djava.library.path=target/native.
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" src/main/cpp/auth_plugin_native.c \
  -o "$T/native/libauth-plugin-native.so"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$OUT/assets
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=com.miverel.app
PROPS
echo "android-res: ${#pkgs[@]} R packages, $(ls "$OUT/flat" | wc -l) res sets, apk $(stat -c %s "$OUT/resources.ap_") bytes"
