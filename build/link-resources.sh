#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the copied AARs, puts their classes into
# target/classes, links the app's and the AARs' resources with Debian's aapt into target/app.apk
# and the libraries' R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"
res=() pkgs=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -F "$target/app.apk" -J "$target/generated-sources/r"
# The app's R is the given src/main/java/com/solveria/edu/R.java; public.xml pins its numbers.
rm -f "$target/generated-sources/r/com/solveria/edu/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_merged_assets=$target/assets
android_custom_package=com.solveria.edu
PROPS
