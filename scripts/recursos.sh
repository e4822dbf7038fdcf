#!/usr/bin/env bash
# Paso de compilación: desempaqueta los aar de la biblioteca de soporte, genera R y la tabla de
# recursos con aapt y deja a Robolectric la configuración para encontrarlos.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/aar-test" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=()
paquetes=()
for aar in "$t"/aar/*.aar; do
    nombre=$(basename "$aar" .aar)
    dir=$t/aar-x/$nombre
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$nombre" in
        # Los aar de Robolectric solo van al classpath de los tests
        monitor-*|espresso-idling-resource-*) cp "$dir/classes.jar" "$t/aar-test/${nombre%-*}.jar"; continue ;;
    esac
    [ -f "$dir/classes.jar" ] && (cd "$t/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        paquetes+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf "$t/classes/META-INF"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${assets[@]}" "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.tormerix.fandanztap
PROPS
