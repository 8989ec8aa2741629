#!/usr/bin/env bash
# Build step, run by Maven (maven-antrun-plugin, generate-sources) with the build directory.
# Maven puts no AAR on a class path and makes no R classes: this unpacks each AAR that
# maven-dependency-plugin copied (target/aar-main, target/aar-test), puts its classes.jar into
# target/classes (test-only AARs into target/test-classes), and links the app's and the libraries'
# resources with Debian's aapt into the libraries' R classes and target/resources.ap_, which
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
basedir=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resources=()
packages=()
for aar in "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/test-classes
    if [ -e "$target/aar-main/$name.aar" ]; then classes=$target/classes; fi
    mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name"
    if [ -f "$work/$name/classes.jar" ]; then unzip -q -o "$work/$name/classes.jar" -d "$classes"; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    if [ -d "$work/$name/res" ]; then
        # aapt v1 knows neither aapt2's shorthand <id name="x"/> nor android:lStar (API 31), which
        # becomes a local attr under the name that keeps androidx.core's R field.
        find "$work/$name/res" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
        resources+=(-S "$work/$name/res")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -S "$basedir/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -F "$target/resources.ap_"
# The app's own R.java, whose ids res/values/public.xml pins, stays in src/main/java.
rm "$target/generated-sources/r/de/galvefen/mps1001remote/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.galvefen.mps1001remote
EOF
