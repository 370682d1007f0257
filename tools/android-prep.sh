#!/usr/bin/env bash
# Run by Maven: fetches @capacitor/android from npm, unpacks the AARs, runs aapt (R classes and the resource
# apk) and writes Robolectric's test_config.properties. Usage: android-prep.sh <basedir> <capacitor-version>
set -euo pipefail
B=$1; CAP=$2; T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need Debian packages: aapt android-framework-res" >&2; exit 1; }

# 1. Capacitor's sources, which Maven compiles.
if [ ! -f $T/capacitor/.v$CAP ]; then
  rm -rf $T/capacitor && mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent "@capacitor/android@$CAP" >/dev/null && tar xzf capacitor-android-$CAP.tgz && touch .v$CAP)
fi
CAPDIR=$T/capacitor/package/capacitor/src/main

# 2. Each AAR's classes.jar to target/classes or target/test-classes; its res kept for aapt.
RES=(-S $B/src/main/res -S $CAPDIR/res); PKGS=com.getcapacitor.android
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename $aar .aar); x=$T/aar-x/$n
    unzip -qo $aar -d $x
    [ -f $x/classes.jar ] && unzip -qo $x/classes.jar -d $dest
    [ $scope = test ] && continue
    if [ -n "$(find $x/res -type f 2>/dev/null | head -1)" ]; then RES+=(-S $x/res); fi
    p=$(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2)
    PKGS=$PKGS:$p
  done
done
# For aapt 1: android:lStar is API 31 (Debian's framework-res is 29); <id name=".."/> is aapt2's.
find $T/aar-x -path '*/res/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
  -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +

# 3. Merged assets; R.java for Capacitor and each AAR package (the app keeps its own); the resource apk.
rm -rf $T/merged-assets $T/generated-sources/r && mkdir -p $T/merged-assets $T/generated-sources/r
cp -r $CAPDIR/assets/. $T/merged-assets/; cp -r $B/src/main/assets/. $T/merged-assets/
aapt package -f -m --auto-add-overlay -M $B/src/main/AndroidManifest.xml "${RES[@]}" -A $T/merged-assets \
  -I $FW -F $T/resources.apk -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages $PKGS

# Put android:lStar (0x01010647) back into the ColorStateListItem styleable that androidx.core reads.
find $T/generated-sources/r -name R.java -exec perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
  s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +
grep -q 'ColorStateListItem_android_lStar = 2' $T/generated-sources/r/androidx/core/R.java

# 4. Where Robolectric finds the manifest, assets and resources.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.apk
android_custom_package=tr.com.pelraren.kolayarsiv
P
