#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every unpacked AAR beside the app's, and has
# Debian's aapt package src/main/res with each AAR's res, writing R.java for the app, its modules
# and every library package, and the resources .ap_ that Robolectric loads.
set -euo pipefail
t=${1:-target}
aar=$t/aar
mkdir -p "$t/classes" "$t/generated-sources/r"
for a in "$aar"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" 'classes.jar' 'res/*' 'libs/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    # this aapt reads ids only in the <item type="id"> form
    # and takes no format on a framework attribute
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's|<id name=|<item type="id" name=|' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$d/res/values/values.xml"
    # and an id a layout uses before the line that declares it only as @+id
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} + 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
done
res=()
packages=(com.welrovio.common com.welrovio.hysteria com.welrovio.openssh com.belvetec.ang)
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
