#!/usr/bin/env bash
# Build step run by the pom (maven-antrun-plugin, generate-sources): unpacks the AARs that
# dependency:copy-dependencies left in target/aars, puts their classes on the main and test class
# paths, and runs Debian's aapt once to make the R classes of the app, of the two other R packages
# the code imports and of every AAR, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
extra=com.dorvarix.android.flip:com.android.video.videoplayerlibrary
res_args=()

unpack() { # $1 = main|test, $2 = folder that gets the classes; once per clean build
    mkdir -p "$2"
    [ -f "$target/aar/.unpacked-$1" ] && already=1 || already=0
    for aar in "$target/aars/$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        if [ $already = 0 ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
            done
        fi
        [ "$1" = main ] || continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ]; then extra=$extra:$pkg; fi
        # AndroidX 1.0.0 (brought by play-services and firebase) repeats the support library's
        # resources in incompatible forms: its classes are used, the support library's resources.
        case $(basename "$dir") in androidx.*) continue ;; esac
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
    done
    touch "$target/aar/.unpacked-$1"
}
unpack main "$target/classes"
unpack test "$target/test-classes"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
