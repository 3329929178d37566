#!/usr/bin/env bash
# Called by the Maven build at initialize (see pom.xml): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the classpath (target/classes, or target/test-classes for the tests' own), runs Debian's
# aapt for R and the resource package that Robolectric loads (with the fonts copied in), makes the stand-in server's TLS key store and writes Robolectric's test_config.properties.
# Arguments: the target folder, the domain that R.string.app_domain names and the realtime channel's URL (settings).
set -euo pipefail
target=$1; domain=$2; realtime=$3
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    # Debian's aapt reads only the long form of an id declaration.
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
    fi
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# The AARs that only the tests use (Robolectric's androidx.test) reach the test classpath alone.
for aar in "$target"/aar-test/*.aar; do
  if [ ! -f "$target/aar/$(basename "$aar")" ] && [ ! -d "$unpacked/test-$(basename "$aar" .aar)" ]; then
    mkdir -p "$unpacked/test-$(basename "$aar" .aar)" && unzip -qo "$aar" classes.jar -d "$unpacked/test-$(basename "$aar" .aar)"
    unzip -qo "$unpacked/test-$(basename "$aar" .aar)/classes.jar" -d "$target/test-classes"
  fi
done
# The settings: the service's domain and realtime URL, an overlay over the placeholders in res/values.
mkdir -p "$target/res-setting/values"
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <string name="app_domain" translatable="false">%s</string>\n    <string name="realtime_url" translatable="false">%s</string>\n</resources>\n' \
  "$domain" "$realtime" > "$target/res-setting/values/setting.xml"
# The fonts the app loads (fonts/poppins_*.ttf) are copies of the machine's DejaVu fonts, made here.
fonts=/usr/share/fonts/truetype/dejavu
mkdir -p "$target/assets/fonts"
for pair in bold:Sans-Bold light:Sans-ExtraLight medium:Sans regular:Sans semibold:SansCondensed-Bold thin:Sans-ExtraLight; do
  cp "$fonts/DejaVu${pair#*:}.ttf" "$target/assets/fonts/poppins_${pair%%:*}.ttf"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$target/res-setting" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
[ -f "$target/standin.jks" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$target/standin.jks" -storepass standin -keypass standin 2>/dev/null
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cloud.calderio.manager.android
PROPS
