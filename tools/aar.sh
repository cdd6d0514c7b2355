#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has copied every resolved AAR to target/aars/<artifactId>-<version>.aar
# usage: aar.sh <basedir> <targetdir> <applicationId>
set -euo pipefail
base=$1; target=$2; appid=$3
fw=/usr/share/android-framework-res/framework-res.apk    # Debian package android-framework-res (API 29)
classes=$target/classes
gen=$target/generated-sources/r
out=$target/android
mkdir -p "$classes" "$gen" "$out"

# 0. unpack each AAR to target/aars/<artifactId>-<version>/
for f in "$target"/aars/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt (v1) does not know the AAPT2 shorthand <id name="x"/>; rewrite it as <item type="id" .../>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done

# 1. AAR classes.jar (+ bundled libs/*.jar) onto the class path: target/classes
for aar in "$target"/aars/*/; do
  for j in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
done

# 1b. jiecaovideoplayer 5.7 was compiled against the pre-androidx support library (Gradle's Jetifier
#     would rewrite it). "android/support/v7/" and "androidx/appcompat/" have the same length, so a
#     byte-for-byte rename keeps the class files valid: ActionBar, AppCompatActivity, ContextThemeWrapper.
grep -rl --include='*.class' 'android/support/v7/' "$classes/fm" 2>/dev/null | while read -r c; do
  perl -0777 -pi -e 's#android/support/v7/(app|view)/#androidx/appcompat/$1/#g' "$c"
done || true

# 2. manifest: substitute the Gradle-style placeholder
sed "s/\${applicationId}/$appid/g" "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# 3. aapt: app res first (wins), then every AAR's res; one R class per library package
sargs=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aars/*/; do
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
    sargs+=(-S "${aar}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
  fi
done
aargs=()
[ -d "$base/src/main/assets" ] && aargs=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$gen"/* "$out/resources.ap_"
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" -I "$fw" \
  "${sargs[@]}" "${aargs[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_"

# 4. what Robolectric 4.18.1 reads (DefaultManifestFactory): merged manifest, resource apk, package
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$appid
PROPS
echo "aar.sh: ${#pkgs[@]} library R packages: $extra"
