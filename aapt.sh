#!/usr/bin/env bash
# Build step run by the pom: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path and packs the app's manifest and assets with every
# library's resources into target/resources.apk (Debian's aapt), with an R class per package.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # aapt v1 takes an id only as <item type="id" .../>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets \
    -J generated-sources/r -F resources.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "android_resource_apk=$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
