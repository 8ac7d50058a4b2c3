#!/bin/bash
# Puts the AARs' classes on the class path and makes R and the compiled resources with aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=()
PKGS=()
for kind in main test; do
    out=$T/classes
    [ $kind = test ] && out=$T/test-classes
    for aar in $T/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$kind/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        [ -f "$dir/classes.jar" ] && (cd $out && jar xf "../../$dir/classes.jar")
        if [ $kind = main ]; then
            [ -d "$dir/res" ] && RES+=(-S "$dir/res")
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
