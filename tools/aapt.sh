#!/usr/bin/env bash
# Runs Debian's aapt (apt-get install aapt android-framework-res) on the app's manifest and res/ merged
# with the res/ of every AAR (from tools/android-prep.sh). Maven calls it in generate-sources. Writes:
#   target/generated-sources/r/          R.java for the app and for every AAR package (same ids)
#   target/android/resources.ap_         compiled resources + manifest, loaded by Robolectric
#   target/generated-test-resources/android/com/android/tools/test_config.properties
#                                        tells Robolectric where they are (as the Android Gradle plugin does)
set -euo pipefail
cd "$(dirname "$0")/.."
manifest=src/main/AndroidManifest.xml
gen=target/generated-sources/r
cfg=target/generated-test-resources/android/com/android/tools
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f .android/libs.txt ] || { echo "aapt.sh: .android/libs.txt missing: run bash tools/android-prep.sh first" >&2; exit 1; }
command -v aapt > /dev/null || { echo "aapt.sh: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

res=(-S src/main/res)           # the first -S wins when two define the same resource
pkgs=()
while IFS=$'\t' read -r pkg dir; do
  [ -n "$pkg" ] || continue
  pkgs+=("$pkg")
  [ "$dir" = - ] || res+=(-S "$dir")
done < .android/libs.txt
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$gen" && mkdir -p "$gen" target/android "$cfg"
# aapt v1 knows the framework of API 29, not the values of foregroundServiceType added later
# (specialUse, API 34): the copy it compiles leaves that attribute out. Only the system reads it;
# Robolectric reads the manifest itself (test_config.properties below).
sed 's/ android:foregroundServiceType="[^"]*"//' "$manifest" > target/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  -M target/android/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F target/android/resources.ap_

assets=$PWD/src/main/assets
[ -d "$assets" ] || { assets=$PWD/target/android/assets; mkdir -p "$assets"; }
cat > "$cfg/test_config.properties" << EOF
android_merged_manifest=$PWD/$manifest
android_merged_assets=$assets
android_resource_apk=$PWD/target/android/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
EOF
echo "aapt.sh: R.java for $(( ${#pkgs[@]} + 1 )) packages, target/android/resources.ap_ $(wc -c < target/android/resources.ap_) bytes"
