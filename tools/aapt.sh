#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes into target/classes) and links the app's resources with
# Debian's aapt: R for the app and each AAR's package into target/generated-sources/r, and the resource
# apk, with the assets, into target/app.ap_ (Robolectric reads it through test_config.properties).
set -e
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=(); pkgs=()
for aar in target/aar-files/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes; fi
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name=…/>: the same id as an item.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
