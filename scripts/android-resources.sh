#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks each AAR that Maven copied into target/aar, puts its
# classes into target/classes, and links the app's resources with theirs through Debian's aapt:
# target/ssrecorder.ap_ (read by Robolectric) and R.java for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$gen"
res=()
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/ssrecorder.ap_"
# aapt v1 knows no navigation resource folder: the graph lives in res/xml, and R.navigation
# names it as the code asks for it.
r="$gen/com/telrenor/ssrecorder/R.java"
sed -i '$ d' "$r"
printf '    public static final class navigation {\n        public static final int nav_graph = xml.nav_graph;\n    }\n}\n' >> "$r"
