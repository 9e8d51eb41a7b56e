#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): puts the classes of every AAR on the class path and links the
# Android resources with Debian's aapt.
#   1. each target/aar/*.aar (copied there by maven-dependency-plugin): classes.jar unpacked into target/classes;
#      res/ unpacked into target/aar-res/<aar>/res, with the two aapt2-only forms that aapt (v1) can't read
#      rewritten: <id name=…/> becomes <item type="id" …/>, and android:lStar, which Debian's framework-res
#      lacks, is left out of core's ColorStateListItem styleable;
#   2. aapt links src/main/res (first, so it wins) and the AARs' res against framework-res.apk into
#      target/resources.ap_, and writes R.java for the app and for each AAR that has an R.txt into target/src;
#   3. target/test-classes/com/android/tools/test_config.properties tells Robolectric where both are.
set -euo pipefail
base=$1
target=$base/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/src" "$target/test-classes/com/android/tools"
rm -rf "$target/aar-res"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/aar-res/$name
  mkdir -p "$work"
  (cd "$work" && jar xf "$aar" classes.jar AndroidManifest.xml R.txt 2>/dev/null || true)
  if [ -f "$work/classes.jar" ]; then (cd "$target/classes" && jar xf "$work/classes.jar"); fi
  if [ -s "$work/R.txt" ]; then
    (cd "$work" && jar xf "$aar" res)
    find "$work/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    sources+=(-S "$work/res")
    packages+=("$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$target/src" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=net.telvetra.client
CONF
