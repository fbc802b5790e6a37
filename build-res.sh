#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path and links the app's
# resources with theirs through Debian's aapt, for Robolectric's binary resource mode.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen" "$T/gen-flat"
mkdir -p "$T/classes" "$T/gen" "$T/gen-flat" "$T/aar" "$T/test-classes/com/android/tools"
libs=() pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    [ -s "$d/R.txt" ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither the qualifiers past API 29's nor these newer forms.
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    libs+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/gen-flat" -F "$T/resources.ap_"
# One R for each library, all with the app's ids; the app's own R.java is the given one.
for p in "${pkgs[@]}"; do
    mkdir -p "$T/gen/${p//.//}"
    sed "s/^package .*;/package $p;/" "$T/gen-flat/com/milavan/silicium/R.java" > "$T/gen/${p//.//}/R.java"
done
mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.milavan.silicium
PROPS
