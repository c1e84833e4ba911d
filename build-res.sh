#!/bin/sh
# Unpacks each AAR's classes.jar into target/classes and makes R.java + target/resources.ap_ with Debian's aapt
# (assets: src/main/assets and the chart pages' jQuery, Highcharts and dateFormat).
set -e
FRAMEWORK="$1"
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
EXTRA_RES=""
EXTRA_PKG=""
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "target/aar/$name"
  mkdir -p "target/aar/$name"
  (cd "target/aar/$name" && unzip -qo "../$name.aar")
  if [ -f "target/aar/$name/classes.jar" ]; then
    (cd target/classes && unzip -qo "../aar/$name/classes.jar")
  fi
done
# AARs whose code uses its own R: their res join the app's, with R classes in their packages.
for lib in fr.avianey.com.viewpagerindicator.library:com.viewpagerindicator \
           com.prolificinteractive.material-calendarview:com.prolificinteractive.materialcalendarview; do
  dir=target/aar/${lib%%:*}
  if [ -d "$dir/res" ]; then
    EXTRA_RES="$EXTRA_RES -S $dir/res"
    EXTRA_PKG="$EXTRA_PKG${EXTRA_PKG:+:}${lib#*:}"
  fi
done
if [ -n "$EXTRA_PKG" ]; then EXTRA_PKG="--extra-packages $EXTRA_PKG"; fi
rm -rf target/classes/META-INF target/assets
# The app's assets with the chart pages' jQuery, Highcharts and dateFormat from their webjars.
cp -r src/main/assets target/assets
mkdir -p target/assets/chart/js
cp target/webjars/META-INF/resources/webjars/jquery/*/jquery.min.js \
  target/webjars/META-INF/resources/webjars/highcharts/*/code/highcharts.js \
  target/webjars/META-INF/resources/webjars/dateformat/*/lib/dateformat.js target/assets/chart/js/
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $EXTRA_RES $EXTRA_PKG -A target/assets -I "$FRAMEWORK" -F target/resources.ap_
