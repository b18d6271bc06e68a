#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support library AARs from target/libs
# (classes into target/classes, res and package names for aapt), writes R and the compiled
# resources with Debian's aapt, puts OpenCV's native library for this machine on
# target/native, and tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$target/classes" "$target/native" "$target/generated-sources/r"
res_dirs=()
packages=georg.com.flironetest_01
for aar in "$target"/libs/*.aar; do
    dir=$target/aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_dirs+=(-S "$dir/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res_dirs[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"

case $(uname -m) in
    aarch64|arm64) arch=ARMv8 ;;
    *) arch=x86_64 ;;
esac
unzip -p "$target/libs/opencv.jar" "nu/pattern/opencv/linux/$arch/libopencv_java342.so" > "$target/native/libopencv_java3.so"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=georg.com.thermal_camera
EOF
