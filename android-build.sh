#!/bin/bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied to target/aars (classes into
# target/classes, androidx.test's into target/test-aar-classes), then compiles the app's resources with
# theirs by Debian's aapt into R sources and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/test-aar-classes
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=()
pkgs=()
for a in $(cd $T/aars && find . -name '*.aar' | sort); do
    d=$T/aar/${a%.aar}
    mkdir -p "$d"
    unzip -qo "$T/aars/$a" -d "$d"
    case "$a" in
        */androidx/test/*) out=$T/test-aar-classes ;;
        *)  out=$T/classes
            if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
            pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")) ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --ignore-assets '停泊' -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F $T/kiyicloud.ap_
# aapt refuses the folder name 停泊: add that asset to the apk by hand
(cd src/main && jar uMf ../../$T/kiyicloud.ap_ assets/停泊/demo.jpg)
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/kiyicloud.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lannono.kiyicloud
END
