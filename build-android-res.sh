#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin at generate-sources).
#   $1 = build directory (target), $2 = the "UNITY" API placeholder URL for com.melvaria.tbxcore.BuildConfig
# Unpacks the AAR dependencies (classes onto the classpath), runs Debian's aapt over the app's and the
# libraries' resources to make R for every package, and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$1
unity_url=$2
manifest=$root/src/main/AndroidManifest.xml
app_package=com.melvaria.tbxplayer

# 1. AARs: classes.jar and libs/*.jar into target/classes, res kept for aapt.
mkdir -p "$out/aars" "$out/classes"
for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aars/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out/classes" && jar xf "$j")
  done
  touch "$dir/.done"
done
rm -rf "$out/classes/META-INF/MANIFEST.MF" "$out/classes/module-info.class"

# 2. aapt v1 accepts aapt2-era XML once rewritten (same meaning), in a copy of each res folder.
fix_res() { # src dst
  rm -rf "$2"; mkdir -p "$2"; cp -r "$1"/. "$2"/
  find "$2" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
  find "$2" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
res_args=()
packages=com.melvaria.tbxcore
rm -rf "$out/res-fixed"; mkdir -p "$out/res-fixed"
if [ -d "$root/src/main/res" ]; then
  fix_res "$root/src/main/res" "$out/res-fixed/app"
  res_args+=(-S "$out/res-fixed/app")
fi
for dir in "$out"/aars/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && packages=$packages:$pkg
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fix_res "$dir/res" "$out/res-fixed/$name"
    res_args+=(-S "$out/res-fixed/$name")
  fi
done

# 3. R for the app package and every library package (same ids), and the resource apk.
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"

# 4. BuildConfig of com.melvaria.tbxcore (Gradle's buildConfigField API_PLACEHOLDER_URLS).
mkdir -p "$out/generated-sources/r/com/melvaria/tbxcore"
cat > "$out/generated-sources/r/com/melvaria/tbxcore/BuildConfig.java" <<EOF
package com.melvaria.tbxcore;

public final class BuildConfig {
  public static final java.util.Map<String, String> API_PLACEHOLDER_URLS =
      java.util.Collections.singletonMap("UNITY", "$unity_url");
}
EOF

# 5. What Robolectric reads to find the resources and the manifest.
mkdir -p "$out/generated-test-resources/com/android/tools"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_package
EOF
