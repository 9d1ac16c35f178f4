#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied and links the app's resources with theirs through
# aapt: writes R for the app and every AAR package, and the resource APK that Robolectric loads.
# Usage: build/aapt.sh <target dir>; links against the Android framework resources of Debian's
# android-framework-res package.
set -euo pipefail
target=$1
framework=$(dpkg -L android-framework-res | grep '/framework-res.apk$')
res_dirs=(-S src/main/res)
packages=()
for scope in main test; do
    [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
            done
        fi
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res_dirs[@]}" \
    -A src/main/assets --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# the app keeps its own Manifest class
rm -f "$gen"/com/telvonor/horsepal1/Manifest.java
