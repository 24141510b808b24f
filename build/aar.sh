#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path, links R for the
# app and each library with Debian's aapt, and packs target/ezsence.ap_ for Robolectric.
# Args: main AARs, test AARs (each list joined by ':'). Runs from the project folder.
set -euo pipefail
out=target/aar; gen=target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes target/test-classes
res=(); pkgs=()
# unpack AAR CLASSES_DIR: the AAR into dir=target/aar/<name>, its classes.jar into CLASSES_DIR.
unpack() {
  dir="$out/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}
IFS=: read -ra main <<<"$1"
for aar in "${main[@]}"; do
  unpack "$aar" target/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects some library resources as shipped: rewrite those forms in the copies.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/"@id\//"@+id\//g' -e 's/<attr format="[a-z]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$dir/res")
  fi
done
IFS=: read -ra tests <<<"${2:-}"
for aar in "${tests[@]}"; do unpack "$aar" target/test-classes; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/ezsence.ap_ \
  --extra-packages "$extra" -S src/main/res "${res[@]}"
