#!/bin/bash
# Build step (Maven's antrun calls it): makes the example project server folder target/example from
# this one: its manifest and, for each project in it, a zip named by the project's hash that holds an
# APK which aapt makes from apps/<name>/AndroidManifest.xml.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")"
out=../target/example/Downloads apks=../target/example-apks
mkdir -p "$out" "$apks"
cp Downloads/externalModules.xml "$out"
sed -n 's/.*<external name="\([^"]*\)".* hash="\([^"]*\)".*/\1 \2/p' Downloads/externalModules.xml |
while read -r name hash; do
  aapt package -f -M "apps/$name/AndroidManifest.xml" -I "$framework_res" -F "$apks/$name.apk"
  rm -f "$out/$hash.zip"
  (cd "$apks" && zip -q "../example/Downloads/$hash.zip" "$name.apk")
done
