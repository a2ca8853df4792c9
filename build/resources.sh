#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes) and runs Debian's aapt to make the
# R classes and the resource table that Robolectric reads. Run by the pom (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/classes/com/android/tools"
res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; done
    # aapt v1 refuses <id name="x"/> in values files
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
  fi
done
# AARs that only the tests use (androidx.test): their classes go to the test class path
mkdir -p "$T/test-aar-classes"
for aar in "$T"/aar-test/*.aar; do
  [ -e "$T/aar/$(basename "$aar")" ] && continue
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# the manifest as the application that loads the plug-in merges it: ${applicationId} is its package
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
sed "s/\${applicationId}/$app/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$T/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=uni.dcloud.io.uniplugin_module
PROPS
