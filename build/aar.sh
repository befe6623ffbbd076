#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied (classes into the class path, resources patched
# for Debian's aapt v1) and compiles all resources with aapt; run by pom.xml as "aar.sh main|test".
set -euo pipefail
T=target; kind=$1
if [ "$kind" = test ]; then
  mkdir -p $T/test-classes/com/android/tools
  for a in $T/aars/test/*.aar; do unzip -qo "$a" classes.jar -d $T/aar-test && (cd $T/test-classes && jar xf ../aar-test/classes.jar); done
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.github.u702165405.selsalio\n' \
    "$PWD/$T/aapt/AndroidManifest.xml" "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
  exit 0
fi
if [ ! -f $T/aar/.done ]; then
  rm -rf $T/aar; mkdir -p $T/aar $T/classes
  for a in $T/aars/main/*.aar; do
    d=$T/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  done
  rm -rf $T/classes/META-INF/*.version
  touch $T/aar/.done
fi
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/aapt $T/generated-sources/r $T/tmp
sed -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.apk
rm -rf $T/generated-sources/r/io/github/u702165405/selsalio
