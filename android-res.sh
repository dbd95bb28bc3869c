#!/usr/bin/env bash
# Android resource step (exec-maven-plugin, generate-sources, after the AARs were copied).
#   usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE
# Unzips the AARs' classes into target/classes (test AARs into target/test-classes), runs one
# aapt over the app's and the AARs' res (R.java for every package, same ids), writes
# target/android/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
base=$1 target=$2 pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$fw" ] || ! command -v unzip >/dev/null; then
  echo "android-res.sh: installing aapt android-framework-res unzip" >&2
  apt-get update -q >&2
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip >&2
fi

gen=$target/generated-sources/aapt
out=$target/android
lib=$out/aar
rm -rf "$gen" "$out"
mkdir -p "$gen" "$lib" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # AAR CLASSES_DIR UNPACK_DIR
  local d=$3/$(basename "$1" .aar) j
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$target"/aars/*.aar; do [ -f "$a" ] && unpack "$a" "$target/classes" "$lib"; done
for a in "$target"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$target/test-classes" "$out/test-aar"; done
rm -rf "$target/aars" "$target/test-aars"

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$lib"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$fw" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$gen" -F "$out/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
END
