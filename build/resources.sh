#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class paths and runs Debian's aapt over the app's
# and the libraries' resources: it writes com.ixtavan.tv.R, each library package's R, the resources
# apk and the test config that Robolectric reads.  Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FW=$2; ROOT=$(cd "$(dirname "$0")/.." && pwd)
read_list() { [[ -f $1 ]] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t RUNTIME < <(read_list "$T/aars-runtime.txt")
mapfile -t TESTS < <(read_list "$T/aars-test.txt")
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() { # aar, classes dir
  local name dir; name=$(basename "$1" .aar); dir="$T/aars/$name"
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    if [[ -d $dir/res ]]; then   # what aapt v1 rejects
      { grep -rlE '<id name=|android:lStar' "$dir/res" 2>/dev/null || true; } | while read -r f; do
        sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g;
          s|<attr name="android:lStar"\s*/>|<attr name="android_lStar"/>|g; /android:lStar/d' "$f"
      done
    fi
    touch "$dir/.done"
  fi
  if [[ ! -f $2/.aar-$name ]]; then
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$2"
    for j in "$dir"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d "$2"; done
    touch "$2/.aar-$name"
  fi
}
declare -A IN_RUNTIME=()
for a in "${RUNTIME[@]}"; do IN_RUNTIME[$a]=1; unpack "$a" "$T/classes"; done
for a in "${TESTS[@]}"; do [[ -n ${IN_RUNTIME[$a]:-} ]] || unpack "$a" "$T/test-classes"; done
for c in "$T/classes" "$T/test-classes"; do
  rm -rf "$c/module-info.class" "$c/META-INF/versions" "$c/META-INF/MANIFEST.MF"
done

# one local attr stands for android:lStar, which framework-res does not know
mkdir -p "$T/res-extra/values"
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$T/res-extra/values/lstar.xml"
RES=(-S "$ROOT/src/main/res"); PKGS=()
for a in "${RUNTIME[@]}"; do
  dir="$T/aars/$(basename "$a" .aar)"
  [[ -d $dir/res ]] && RES+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
RES+=(-S "$T/res-extra")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" \
  -A "$ROOT/src/main/assets" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA" >/dev/null

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.ixtavan.tv
PROPS
