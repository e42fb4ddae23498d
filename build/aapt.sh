#!/usr/bin/env bash
# Links the app's resources with the support libraries' ones, writes R classes, and puts the libraries' classes on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; done
for a in $t/aar-test/*.aar; do (mkdir -p $t/test-classes && cd $t/test-classes && unzip -qo "$a" classes.jar && unzip -qo classes.jar -x "META-INF/*" && rm classes.jar); done
res=(-S src/main/res); pkgs=()
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $t/classes && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.netease.nim.musiceducation
P
