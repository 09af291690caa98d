#!/usr/bin/env bash
# bash android.sh            -> install Debian's aapt2 + framework-res if missing, then `mvn -B test`
# bash android.sh resources  -> called by Maven (generate-sources): fetch androidx.txt, unpack its classes into
#                               target/classes (test-only ones into target/test-classes), link resources, R classes
set -euo pipefail
cd "$(dirname "$0")"
BT=/usr/lib/android-sdk/build-tools/debian FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -x $BT/aapt2 ] || [ ! -f $FW ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
fi
[ "${1:-}" = resources ] || exec mvn -B test "$@"

T=$PWD/target X=$PWD/target/androidx A=$PWD/target/aar O=$PWD/target/android
# 1. AndroidX (group:artifact:version[:aar][:test] per line): their POMs don't resolve in Maven, so fetch exactly
#    the listed artifacts, without transitives, in one run of a throwaway pom
if ! cmp -s androidx.txt $X/androidx.txt; then
  rm -rf $X && mkdir -p $X
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    sed -E '/^\s*(#|$)/d; s#^([^:]+):([^:]+):([^:]+)(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version>\4<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#; s#:aar#<type>aar</type>#; s#:test#<scope>test</scope>#' androidx.txt
    echo '</dependencies></project>'; } > $X/pom.xml
  mvn -q -B -f $X/pom.xml ${2:+-Dmaven.repo.local=$2} org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=$X -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true
  cp androidx.txt $X/
fi
# 2. Maven never puts an AAR on a class path: unzip jars and AAR classes.jar/libs into the output dirs
rm -rf $A $O && mkdir -p $A $O/flat $O/r $T/classes $T/test-classes/com/android/tools
for f in $X/compile/* $X/test/*; do
  case $f in */compile/*) to=$T/classes ;; *) to=$T/test-classes ;; esac
  case $f in *.jar) unzip -qo $f -d $to; continue ;; esac
  unzip -qo $f -d $A/$(basename $f .aar)
  for j in $A/$(basename $f .aar)/classes.jar $A/$(basename $f .aar)/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $to; done
done
# 3. drop attributes unknown to Debian's framework-res (API 29) from the unpacked library resources
grep -rlE 'android:(lStar)' $A/*/res 2>/dev/null | xargs -r sed -i -E \
  -e 's/ android:lStar="[^"]*"//g' -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d'
# 4. compile library and app resources, link them into one apk; R classes for every library package
libs=(); pkgs=(); testr=()
for d in $A/*/; do
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  $BT/aapt2 compile --dir $d/res -o $O/flat/$(basename $d).zip
  libs+=(-R $O/flat/$(basename $d).zip)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); pkgs+=($p)
  [ ! -f $X/test/$(basename $d).aar ] || testr+=($O/r/${p//.//}/R.java)
done
$BT/aapt2 compile --dir src/main/res -o $O/app.zip
$BT/aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -o $O/app.apk --auto-add-overlay \
  "${libs[@]}" -R $O/app.zip --java $O/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# 5. the app keeps its hand-written R: check the linked ids equal it, then drop the generated one
grep -oE '[A-Za-z_0-9]+ = 0x[0-9a-f]+' src/main/java/dev/pritenix/app/R.java | sed 's/ = /=/' | while read -r f; do
  grep -q "int $f;" $O/r/dev/pritenix/app/R.java || { echo "resource id mismatch: $f"; exit 1; }; done
rm $O/r/dev/pritenix/app/R.java
[ ${#testr[@]} = 0 ] || { javac -nowarn -d $T/test-classes "${testr[@]}" && rm "${testr[@]}"; }
javac -nowarn -d $T/classes $(find $O/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.pritenix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$O/app.apk" > $T/test-classes/com/android/tools/test_config.properties
