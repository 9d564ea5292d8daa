#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes go to
# target/classes, where kotlinc, javac and surefire all see them), then compiles src/main/res
# with every AAR's res as overlays: R.java for each package that uses R, and the resource
# package that Robolectric reads (target/resources.ap_).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/aar-unpacked $out/generated-sources/r
overlays=()
packages=(me.zalbevex.gameutils me.zalbevex.googleclientservices)
for aar in $out/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar-unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
        # aapt 1 wants <item type="id"> where some AARs write <id>.
        [ -d "$dir/res" ] && grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        overlays+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
    "${assets[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $out/generated-sources/r -F $out/resources.ap_
