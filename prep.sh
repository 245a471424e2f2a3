#!/usr/bin/env bash
# Puts the classes of Capacitor's Android dependencies (copied to target/ by pom.xml) on the class
# path and links the app's, Capacitor's and the AARs' resources with aapt into target/res.apk,
# generating the libraries' R classes (the app's own R is src/main/java/.../R.java).
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar gen && mkdir -p aar classes test-classes gen
unzip -qqo monitor-*.aar classes.jar -d aar/monitor && unzip -qqo aar/monitor/classes.jar -d test-classes
res="-S ../src/main/res -S $cap/res" pkgs=""
for f in deps/*; do
  n=$(basename "$f"); d=aar/${n%.*}
  if [[ $f == *.jar ]]; then unzip -qqo "$f" -d classes; continue; fi
  unzip -qqo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 knows only the long form of an id item.
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$d"/res/values/*.xml
  res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m -M ../src/main/AndroidManifest.xml $res --auto-add-overlay -I android-all-12-*.jar \
  -A $cap/assets -F res.apk -J gen --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
