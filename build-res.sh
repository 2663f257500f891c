#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the AndroidX and Cordova AARs' classes on the class
# path, links their res with Capacitor's and the app's into target/resources.ap_ (aapt2) and writes
# the R classes of Capacitor and the AARs; the app's own R stays the hand-kept R.java.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/lstar $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/lstar/res/values $T/classes $T/test-classes $T/generated-sources/r
sed 's/${applicationId}/com.solridex.attendance/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

# framework-res.apk is API 29; androidx.core names android:lStar (API 31): a second include gives it.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/flat/lstar.zip
aapt2 link -o $T/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/flat/lstar.zip

overlays=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  case $name in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  rm -f $out/META-INF/MANIFEST.MF
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    overlays+=(-R $T/flat/$name.zip)
  fi
  packages+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I $FW -I $T/lstar.apk --manifest $T/AndroidManifest.xml \
  "${overlays[@]}" -R $T/flat/capacitor.zip -R $T/flat/app.zip --auto-add-overlay -A $CAP/assets \
  --java $T/generated-sources/r --custom-package com.getcapacitor.android "${packages[@]}"
