#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs onto the class path, runs
# Debian's aapt for R (the app's package and each library's) and the resource APK, and writes the
# test_config.properties through which Robolectric finds the app's manifest, resources and assets.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
libs=''
pkgs=''
for a in $t/aar/*.aar; do
    d=${a%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        # 11: a classes.jar with nothing but META-INF
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' || [ $? = 11 ]
    fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        libs="$libs -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
    -S src/main/res $libs -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/app.ap_
# The tests' resource APK: src/test/res overrides, in qualifier folders only, add no resource
# name, so its ids are those of R.
apk=app.ap_
if [ -d src/test/res ]; then
    aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/test/res -S src/main/res $libs \
        -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/app-test.ap_
    apk=app-test.ap_
fi
p=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
    "$p/$t/$apk" "$p/src/main/AndroidManifest.xml" "$p/src/main/assets" \
    > $t/test-classes/com/android/tools/test_config.properties
