#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin would: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, compiles the resources and assets with
# Debian's aapt into target/app.apk (for Robolectric) and generates the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aars target/gen target/assets
mkdir -p target/aars target/classes target/gen target/assets
res=() pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (API 29) knows no android:lStar and no aapt2 <id name=.../> form.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/"android:lStar"/"android_lStar" format="float"/' \
      -e 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r src/main/assets/. "$CAP/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -S "$CAP/res" -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/gen -F target/app.apk --extra-packages "$pkgs"
# The app's own R is the checked-in one.
rm target/gen/in/amma/app/R.java
