#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths (Robolectric's
# androidx.test:monitor on the test one), and makes R and the resource table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=com.sangcomz.fishbun
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    case "$name" in monitor-*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$pkgs" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obrovex.tusiyerapp
PROPS
