#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that Maven resolved, puts their
# classes on the class path (target/classes, test-only ones in target/test-classes), runs Debian's
# aapt over the app's res and the libraries' res, and writes the test_config.properties Robolectric reads.
# Usage: android-resources.sh <basedir> <target dir> <local repository>
set -euo pipefail
base=$1 target=$2 repo=$3
framework=/usr/share/android-framework-res/framework-res.apk
aar_root=$target/aar
gen=$target/generated-sources/aapt
config=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$aar_root" "$target/classes" "$target/test-classes" "$gen" "$config"

# Unpacks one AAR under target/aar/<repository layout>/ and its jars into the given classes folder.
unpack() {
  local aar=$1 classes=$2 dir
  dir=$aar_root/${aar#"$repo"/}
  dir=${dir%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    fix_res "$dir/res"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes"
  done
  echo "$dir"
}

# Edits that aapt 1 needs in library res: it refuses <id name=.../> and a format on android: attrs,
# and needs @+id/ where library layouts write @id/.
fix_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

res_args=() extra=()
IFS=: read -r -a main_aars < "$target/aar-main.txt" || true
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
    extra+=("$pkg")
  fi
done
IFS=: read -r -a test_aars < "$target/aar-test.txt" || true
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] && unpack "$aar" "$target/test-classes" > /dev/null
done

manifest=$base/src/main/AndroidManifest.xml
target_sdk=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' "$manifest" | head -n 1)
extra_packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -J "$gen" ${extra_packages:+--extra-packages "$extra_packages"} \
  --min-sdk-version 21 --target-sdk-version "${target_sdk:-34}" \
  -F "$target/app-resources.apk"

cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/app-resources.apk
android_custom_package=com.obvoza.zen
EOF
