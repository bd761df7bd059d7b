#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and links the app's resources
# (with those of the libraries whose code reads them) into the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$t/aar/$name"
    dest="$t/classes"
    case "$name" in androidx.test.*) dest="$t/test-classes";; esac
    for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
done
a="$t/aar"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$a/androidx.appcompat.appcompat/res" -S "$a/androidx.appcompat.appcompat-resources/res" \
    -S "$a/androidx.core.core/res" -S "$a/com.facebook.android.facebook-android-sdk/res" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/generated-sources/aapt" \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:android.support.compat:com.facebook.android
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.selterix.moven
PROPS
