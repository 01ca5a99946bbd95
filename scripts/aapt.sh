#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths
# (target/classes, target/test-classes), and links src/main/res with the AARs' res through
# Debian's aapt: R.java of the app and of each library that reads its own R, and the resource
# package that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$work/extra/values" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/assets"

unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
  done
}

packages=()
for dir in $(unpack "$target/aars/main" "$target/classes"); do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  cp -r "$dir/res" "$work/res/$name"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # Only the packages whose classes read their own R get an R class.
  if [ -n "$pkg" ] && [ -e "$dir/classes.jar" ] && grep -aq "${pkg//.//}/R\\$" <(unzip -p "$dir/classes.jar"); then
    packages+=("$pkg")
  fi
done
unpack "$target/aars/test" "$target/test-classes" > /dev/null

# aapt v1 rejects <id> tags in values and android: attrs with a format inside styleables.
find "$work/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# Library layouts name ids before they declare them: declare each once.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$work/res" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$work/extra/values/ids.xml"

args=(-S "$base/src/main/res")
for r in "$work"/res/*; do args+=(-S "$r"); done
args+=(-S "$work/extra")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
