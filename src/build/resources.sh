#!/usr/bin/env bash
# Generates R (app, libraries and the AR SDK's package) with Debian's aapt and links the
# resources into target/resources.ap_; puts the classes of the unpacked AARs on the class path.
set -e
cd "$(dirname "$0")/../.."
t=${1:-target}
mkdir -p $t/classes $t/generated-sources/r $t/aars
for a in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
res=(); pkgs=com.ixtanix.android.vdarsdk
for d in $t/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F $t/resources.ap_
# Robolectric finds the app through this file on the test class path.
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.caltelin.tabgame\n' \
  "$(realpath $t/resources.ap_)" "$(realpath src/main/AndroidManifest.xml)" > $t/test-classes/com/android/tools/test_config.properties
