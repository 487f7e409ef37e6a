#!/usr/bin/env bash
# Unpacks the AAR dependencies, builds the resource APK and the libraries' R classes with Debian's
# aapt, and writes Robolectric's test_config.properties. Called by Maven in generate-sources.
set -euo pipefail
base=${1:-$(pwd)}
t=${2:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

packages=()
res_dirs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  case "$name" in
    androidx.test*|androidx.compose.ui.ui-test*) out=$t/test-classes; test=1 ;;
    *) out=$t/classes; test=0 ;;
  esac
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id/> form, android:lStar nor -v3x folders.
      find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ "$test" = 0 ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

mkdir -p "$t/manifest"
sed 's/\${applicationId}/net.braletec.app.stocktake/g' "$base/src/main/AndroidManifest.xml" > "$t/manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$t/manifest/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -F "$t/resources.ap_" -m -J "$t/generated-sources/r"
# The app's own R.java is kept in src (its ids hold through res/values/public.xml).
rm -f "$t/generated-sources/r/net/braletec/app/stocktake/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/manifest/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=net.braletec.app.stocktake
PROPS
