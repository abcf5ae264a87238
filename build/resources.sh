#!/bin/sh
# Run by the Maven build (generate-sources) from the project folder. Unpacks the classes of every
# AAR into target/classes, then runs Debian's aapt over the app's resources and those of the
# AARs, making R for the app and each library package and the resource apk Robolectric loads.
set -e
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=target/aar-res
rm -rf $RES target/generated-sources/r
mkdir -p $RES target/generated-sources/r target/classes src/main/assets
SOURCES=""
PACKAGES=""
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    (cd target/classes && unzip -p "../../$aar" classes.jar > ../classes.jar && jar xf ../classes.jar)
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d $RES/$name 2>/dev/null || true
    if [ -d $RES/$name/res ]; then
        SOURCES="$SOURCES -S $RES/$name/res"
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $RES/$name/AndroidManifest.xml | head -1)"
    fi
done
# aapt 1 predates some of the libraries' resource syntax: <id> tags, formats given again for
# android: attributes, and android:lStar, which its framework (API 29) lacks.
find $RES -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e '/<attr name="android:lStar" *\/>/d' {} +
find $RES -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $SOURCES \
    --extra-packages "${PACKAGES#:}" -A src/main/assets -I $FRAMEWORK \
    -J target/generated-sources/r -F target/resources.ap_
