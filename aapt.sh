#!/bin/sh
# Build step run by pom.xml (generate-sources): unpacks the support library's AARs (classes into
# target/classes, androidx.test:monitor into target/test-classes, res/ to hand to aapt) and makes R
# and target/resources.ap_ with Debian's aapt from src/main/res, the AARs' res and src/main/assets.
set -e
target="$1"; framework="$2"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r"
res_args="-S src/main/res"; packages=""
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar res AndroidManifest.xml 2>/dev/null || true)
  out="$target/classes"
  case "$name" in androidx.test*) out="$target/test-classes";; esac
  if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$pkg"
  fi
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml $res_args \
  --auto-add-overlay --extra-packages "$packages" -I "$framework" $assets -F "$target/resources.ap_"
