#!/usr/bin/env bash
# Android packaging for the Maven build (run by exec-maven-plugin in generate-sources).
# Maven copies the AARs to target/aar; this script unpacks them, puts their classes where javac and
# the tests find them, and links the app's resources with theirs through Debian's aapt: R.java for
# the app and for each library package, and target/resources.ap_ (resources and assets) for
# Robolectric.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f "$framework_res" ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi

rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/aar-unpacked target/generated-sources/r target/classes target/test-classes
res_args=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs are test-only.
    case "$name" in
        monitor-*|espresso-idling-resource-*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects aapt2's <id name="x"/>.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework_res" \
    -J target/generated-sources/r -F target/resources.ap_ \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
