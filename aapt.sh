#!/bin/bash
# Build step (Maven's antrun calls it): unpacks the AARs that Maven copied to target/aar/{main,test},
# puts their classes beside the compiled ones and runs aapt over the app's and their resources,
# which gives the R sources and target/resources.ap_ that Robolectric loads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r aar/unpacked
resources=() packages=()
for aar in aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/unpacked/$name
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  output=test-classes
  [ -f "aar/main/$name.aar" ] && output=classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$output" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows ids declared as <item type="id"/> only
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework_res" \
  -S ../src/main/res "${resources[@]}" --extra-packages "$extra" -J generated-sources/r -F resources.ap_
