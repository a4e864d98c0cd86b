#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the resources with Debian's aapt for Robolectric.
set -e
cd "$(dirname "$0")/../.."
t=target; stamp=$t/aar/.linked
[ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $t/aar -newer $stamp)" ] && exit 0
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aapt-gen
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/unpacked/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/aapt-gen \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm -f $t/aapt-gen/de/zenlavia/cabo/phone/R.java
javac -nowarn -d $t/classes $(find $t/aapt-gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.zenlavia.cabo.phone\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
touch $stamp
