#!/bin/bash
# Unpacks the AAR libraries onto the class path and makes R and the resource table with aapt.
# Run by Maven in a module's folder (the phone's or the watch's), after its AARs were copied to target/aars; those in
# target/aars/classes give their classes only (their resources would clash with the support library's).
set -e; shopt -s nullglob
aars=target/aars; S=(); P=()
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for a in $aars/*.aar $aars/classes/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"; unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d target/classes -x "META-INF/*"; fi; done
  if [ -d "$d/res" ] && [[ $a != */classes/* ]]; then S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
