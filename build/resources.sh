#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (classes onto target/classes), compiles their resources and the
# app's with aapt2, links them against Debian's framework-res.apk and writes R for every package,
# the merged manifest, the resources apk and Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=$PWD/target
W=$T/aar; FLAT=$T/flat; RDIR=$T/generated-sources/r
rm -rf "$W" "$FLAT" "$RDIR"; mkdir -p "$W" "$FLAT" "$RDIR" "$T/classes" "$T/test-classes/com/android/tools"
libs=(); packages=(); manifests=()
IFS=: read -r -a aars < "$T/aars.txt" || true
for ((i=${#aars[@]}-1; i>=0; i--)); do
  aar=${aars[$i]}; [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); d=$W/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  rm -rf "$d"/res/values-v3[0-9]* 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$FLAT/$name.zip"; libs+=(-R "$FLAT/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && packages+=("$pkg")
  manifests+=("$d/AndroidManifest.xml")
done
M=$T/AndroidManifest.xml
python3 build/merge_manifest.py src/main/AndroidManifest.xml "$M" "${manifests[@]}"
aapt2 compile --dir src/main/res -o "$FLAT/app.zip"
echo "ru.velletra:id/map = 0x7f09013b" > "$T/stable-ids.txt"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^ru.velletra$' | paste -sd: -)
aapt2 link -I "$FRAMEWORK" --manifest "$M" -A src/main/assets -o "$T/resources.apk" --auto-add-overlay \
  "$FLAT/app.zip" "${libs[@]}" --java "$RDIR" --non-final-ids --stable-ids "$T/stable-ids.txt" \
  --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$M
android_resource_apk=$T/resources.apk
android_custom_package=ru.velletra
PROPS
