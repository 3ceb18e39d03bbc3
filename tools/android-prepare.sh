#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin, see pom.xml). Environment:
#   BASEDIR, TARGET, AAPT, AIDL, FRAMEWORK_RES
# 1. unpacks every AAR that maven-dependency-plugin copied to $TARGET/aar/{main,test}
#    - main AARs: classes.jar (+ libs/*.jar) -> $TARGET/classes; res/ kept for aapt
#    - test AARs (androidx.test:monitor, ...): classes -> $TARGET/test-classes
# 2. aapt: R.java for the app package and for every AAR package, plus the resource apk
#    $TARGET/resources.ap_ that Robolectric loads (test_config.properties)
# 3. aidl: Java for every .aidl under src/main/aidl -> $TARGET/generated-sources/aidl
set -euo pipefail
shopt -s nullglob
BASEDIR=${BASEDIR:-$(pwd)}
TARGET=${TARGET:-$BASEDIR/target}
AAPT=${AAPT:-aapt}
AIDL=${AIDL:-aidl}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
AIDL_SRC=$BASEDIR/src/main/aidl
AIDL_STUBS=$BASEDIR/stubs/library/aidl   # the device libraries' interfaces (stand-ins)
AIDL_FRAMEWORK=$BASEDIR/tools/aidl-framework   # parcelable declarations of framework classes (android.os.Bundle, ...)

for tool in "$AAPT" "$AIDL" unzip; do
  command -v "$tool" >/dev/null || { echo "android-prepare: $tool not found (apt-get install -y aapt aidl android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

UNPACKED=$TARGET/aar/unpacked
R_OUT=$TARGET/generated-sources/r
AIDL_OUT=$TARGET/generated-sources/aidl
rm -rf "$UNPACKED" "$R_OUT" "$AIDL_OUT"
mkdir -p "$UNPACKED" "$R_OUT" "$AIDL_OUT" "$TARGET/classes" "$TARGET/test-classes"

# Files extracted from AAR jars by the previous run are listed in $TARGET/aar-extracted-<kind>.lst and
# removed first, so classes of an AAR version that is no longer resolved do not linger in target/classes.
for kind in main test; do
  out=$TARGET/classes; [ "$kind" = test ] && out=$TARGET/test-classes
  lst=$TARGET/aar-extracted-$kind.lst
  if [ -f "$lst" ]; then (cd "$out" && xargs -d '\n' rm -f < "$lst"); rm -f "$lst"; fi
done

unpack_classes() { # $1 = unpacked aar dir, $2 = class output dir, $3 = list of extracted files
  local jars=() j
  [ -f "$1/classes.jar" ] && jars+=("$1/classes.jar")
  for j in "$1"/libs/*.jar; do jars+=("$j"); done
  for j in "${jars[@]}"; do
    unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || unzip -qo "$j" -d "$2"
    unzip -Z1 "$j" | grep -v '/$' >> "$3" || true
  done
}

res_args=()
pkgs=()
for kind in main test; do
  for aar in "$TARGET"/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$UNPACKED/$kind/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ "$kind" = test ]; then
      unpack_classes "$dir" "$TARGET/test-classes" "$TARGET/aar-extracted-test.lst"
      continue
    fi
    unpack_classes "$dir" "$TARGET/classes" "$TARGET/aar-extracted-main.lst"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows <item type="id" name=".."/> but not the <id name=".."/> shorthand of newer AARs,
      # and takes <attr name="android:x" format=".."/> inside a styleable as a second definition.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  done
done

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
app_res_args=()
if [ -d "$APP_RES" ]; then app_res_args=(-S "$APP_RES"); fi

# App res first: with several -S, the first match (left to right) wins; the rest are overlays.
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${app_res_args[@]}" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$R_OUT" \
  --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"
{ set +x; } 2>/dev/null

if [ -d "$AIDL_SRC" ]; then
  # All .aidl files in one call: parcelable declarations produce no output, interfaces produce Java.
  aidl_files=()
  while IFS= read -r f; do aidl_files+=("$f"); done < <(find "$AIDL_SRC" "$AIDL_STUBS" -name '*.aidl' | sort)
  if [ ${#aidl_files[@]} -gt 0 ]; then
    set -x
    "$AIDL" --lang=java -I"$AIDL_SRC" -I"$AIDL_STUBS" -I"$AIDL_FRAMEWORK" -o "$AIDL_OUT" "${aidl_files[@]}"
    { set +x; } 2>/dev/null
  fi
fi
echo "android-prepare: R for $app_pkg and $(printf '%s' "$extra" | tr ':' '\n' | grep -c .) AAR packages, $(find "$AIDL_OUT" -name '*.java' | wc -l) AIDL interfaces"
