#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and runs Debian's aapt,
# which writes R.java for the app and every library package and the resource apk Robolectric loads.
set -euo pipefail
framework="$1"
t=target
mkdir -p "$t"
stamp="$t/aar.stamp"
lists="$(cat "$t/aar-main.list" "$t/aar-test.list" 2>/dev/null || true)"
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$lists" ]; then
  rm -rf "$t/aar" "$t/classes" "$t/aar-test-classes"
  mkdir -p "$t/classes" "$t/aar-test-classes"
  for scope in main test; do
    dest="$t/classes"; [ "$scope" = test ] && dest="$t/aar-test-classes"
    tr ':' '\n' < "$t/aar-$scope.list" | while read -r aar || [ -n "$aar" ]; do
      [ -n "$aar" ] || continue
      name=$(basename "$aar" .aar)
      dir="$t/aar/$scope/$name"
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
    done
  done
  echo "$lists" > "$stamp"
fi
args=()
pkgs=()
for dir in "$t"/aar/main/*; do
  [ -d "$dir" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$t/generated-sources/aapt"
mkdir -p "$t/generated-sources/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework"
     -S src/main/res "${args[@]}" --extra-packages "$extra"
     -J "$t/generated-sources/aapt" -F "$t/app.ap_")
[ -d src/main/assets ] && cmd+=(-A src/main/assets)
echo "${cmd[*]}" > "$t/aapt-command.txt"
"${cmd[@]}"
