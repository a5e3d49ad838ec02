#!/usr/bin/env bash
# Puts the AARs' classes into target/classes and makes R and the resource package with aapt.
set -e
t=$(realpath -m "${1:-target}"); mkdir -p $t/classes $t/generated-sources/r $t/aar-res
S=(); P=()
for f in $t/aar/*.aar; do
  n=$(basename $f .aar); d=$t/aar/$n; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$n.aar)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo $d/classes.jar -x 'META-INF/MANIFEST.MF')
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    rm -rf $t/aar-res/$n; cp -r $d/res $t/aar-res/$n
    grep -rl '<id ' $t/aar-res/$n | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    S+=(-S $t/aar-res/$n); P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.altevan.digital\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
