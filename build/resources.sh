#!/bin/sh
# Unpacks the androidx/material AARs named by the pom (classes into target/classes, test-only ones into
# target/test-classes) and runs Debian's aapt over the app's and the libraries' resources: R classes into
# target/generated-sources/r, the resource apk and the merged manifest for Robolectric into target/.
set -e
T=target
A=$T/aars
mkdir -p $A $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack() {   # $1 = list file, $2 = class output dir
    for aar in $(tr ':' ' ' < "$1"); do
        name=$(basename "$aar" .aar)
        d=$A/$name
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
            [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
            for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
            if [ -d "$d/res" ]; then
                find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                    -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' {} +
                find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|="@id/|="@+id/|g' {} +
            fi
        fi
        echo "$d"
    done
}
res="" pkgs=""
for d in $(unpack $T/aars.txt $T/classes); do
    [ -d "$d/res" ] && res="$res -S $d/res"
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        pkgs="$pkgs:$p"
    fi
done
[ -f $T/test-aars.txt ] && unpack $T/test-aars.txt $T/test-classes > /dev/null
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $([ -d stubs/assets ] && echo -A stubs/assets) \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "${pkgs#:}" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.dalraria.appex
PROPS
