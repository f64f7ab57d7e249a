#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  - unpacks every library AAR that maven-dependency-plugin copied to target/aar; its classes.jar
#    goes into target/classes, so that kotlinc, javac and the tests see it;
#  - builds R.raw.model (a SQLite database) from src/main/sql/model.sql;
#  - packages src/main/AndroidManifest.xml, src/main/res and the libraries' res with Debian's aapt,
#    writing R for pl.rennero.mspeed and for each library package, and the resources apk;
#  - writes com/android/tools/test_config.properties, which Robolectric reads in binary mode.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/generated-res"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" \
         "$target/test-classes/com/android/tools"

# R.raw.model: the template database, built from its SQL text
mkdir -p "$target/generated-res/raw"
rm -f "$target/generated-res/raw/model.db"
python3 -c 'import sqlite3, sys; sqlite3.connect(sys.argv[2]).executescript(open(sys.argv[1]).read())' \
    src/main/sql/model.sql "$target/generated-res/raw/model.db"

res_args=(-S src/main/res -S "$target/generated-res")
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 takes ids in values files only as <item type="id"/>; API 29's framework has no lStar
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/mspeed-resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/mspeed-resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=pl.rennero.mspeed
EOF
