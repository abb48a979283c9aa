#!/bin/bash
# Build step that pom.xml runs before compiling: unpacks the AAR dependencies (copied to
# target/aar) into target/classes, makes R for the app and the libraries with Debian's aapt, and
# packs the resources that Robolectric loads (target/classes/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/r" "$T/lstar"
mkdir -p "$T/aar/x" "$T/r" "$T/lstar/res/values" "$T/classes/com/android/tools"

RES=() PKGS=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    RES+=(-S "$d/res")
    # aapt v1 rejects some of the AARs' resources as they come
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done

# androidx.core uses android:lStar (API 31), which the API 29 framework-res lacks: a tiny package
# "android" declares it at its id in android-all 15.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$T/lstar/res/values/lstar.xml"
aapt p -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar.apk"

aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -I "$T/lstar.apk" \
    -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J "$T/r" -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uz.signal.app
EOF
