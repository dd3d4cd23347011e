#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class paths and links the app's and the AARs' resources with
# Debian's aapt, making the R classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
packages="com.health.core:com.heartrate.chart:android.support.wearable"
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  unzip -q -o "$aar" -d "$dir"
  # Main-scope AARs go with the main classes, test-scope ones with the test classes.
  dest="$T/test-classes"
  [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ "$dest" = "$T/classes" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$packages" -F "$T/heartrate.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/heartrate.apk
android_custom_package=com.torsazo.wear.heartrate.aw
PROPS
