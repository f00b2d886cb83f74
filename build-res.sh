#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes
# into target/classes and compiles their res with the app's in one Debian aapt run. The library R
# classes go to target/generated-sources/r; the app's own R.java stays the first commit's.
set -e
libs=(); pkgs=()
mkdir -p target/classes target/generated-sources/r
for a in "$PWD"/target/aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && libs+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/resources.ap_
rm target/generated-sources/r/com/zenrifen/nettool/R.java
