#!/usr/bin/env bash
# Links src/main/res with the androidx AARs' resources by Debian's aapt into R.java (final ids)
# and the resource apk that Robolectric loads; puts the AARs' classes beside the app's classes.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != "$target/aars" ] && [ -e "$target/aars/$(basename "$aar")" ] && continue
        dir="$target/aar-res/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        rm -rf "$2/META-INF"
    done
}
rm -rf "$target/aar-res"
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
resArgs=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar-res/*/; do
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor a format on android: attribute references.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        resArgs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$base/src/main/AndroidManifest.xml" "${resArgs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/estimate.ap_"
