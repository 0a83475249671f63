#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes where javac and Surefire see them (target/classes), links the
# app's resources with every AAR's resources through Debian's aapt into R.java and a resource APK,
# and tells Robolectric where the manifest and that APK are.
set -euo pipefail
cd "$1"
out=target
rm -rf "$out/aar-unpacked"
mkdir -p "$out/aar-unpacked" "$out/classes/com/android/tools" "$out/generated-sources/r"

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
EOF
