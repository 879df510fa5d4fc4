#!/bin/bash
# Unpacks the AARs' classes into the output folders and runs Debian's aapt over the app's res/,
# assets/ and the AARs' res/, giving R.java (tormail.mail.ru, unnamed and the libraries' packages),
# the resources apk and Robolectric's test_config.properties.
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PACKAGE=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

EXPLODED=$TARGET/aar/exploded
mkdir -p "$EXPLODED" "$TARGET/classes" "$TARGET/test-classes"
RES_ARGS=(); EXTRA_PKGS=(unnamed)
for scope in main test; do
  [ -d "$TARGET/aar/$scope" ] || continue
  if [ $scope = main ]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
  for aar in "$TARGET"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$EXPLODED/$name
    stamp=$out/META-INF/aar-unpacked/$name
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$out"; done
      mkdir -p "$(dirname "$stamp")"; touch "$stamp"
    fi
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      RES_ARGS+=(-S "$d/res")
      EXTRA_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

GEN=$TARGET/generated-sources/r
NEWGEN=$TARGET/aapt-r; rm -rf "$NEWGEN"; mkdir -p "$NEWGEN" "$GEN"
ASSETS=$BASEDIR/src/main/assets
[ -d "$ASSETS" ] || { ASSETS=$TARGET/empty-assets; mkdir -p "$ASSETS"; }
extra=$(IFS=:; echo "${EXTRA_PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  -J "$NEWGEN" \
  -F "$TARGET/resources.ap_"
(cd "$NEWGEN" && find . -name '*.java') | while read -r f; do
  cmp -s "$NEWGEN/$f" "$GEN/$f" || { mkdir -p "$(dirname "$GEN/$f")"; cp "$NEWGEN/$f" "$GEN/$f"; }
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_resources=$BASEDIR/src/main/res
android_merged_assets=$ASSETS
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
