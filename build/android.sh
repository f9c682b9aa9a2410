#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources (see pom.xml):
# puts the classes of the AARs that Maven copied into target/aar/{main,test} onto the class path
# (unzipped into target/classes, and into target/aar-test-classes that surefire adds), then runs
# Debian's aapt over the app's resources and those of the AARs that have any: R.java with final ids into
# target/generated-sources/r, the compiled resources (with assets) into target/resources.ap_.
set -euo pipefail
target="$1"
framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"

unpack() {  # aar folder, classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/aar-test-classes"

args=(package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" -S "$root/src/main/res")
extra=()
for dir in "$target"/aar/unpacked/*; do
  name="$(basename "$dir")"
  [ -e "$target/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
mkdir -p "$target/generated-sources/r"
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
aapt "${args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
