#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (it puts none on a class path),
# then runs aapt over the app's and the libraries' resources: R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res) pkgs=()
for aar in $T/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")") d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    if [ "$scope" != test ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixrotra.vpncallingapp
EOP
