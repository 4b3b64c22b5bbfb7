#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin, phase generate-sources):
# unpacks the AARs onto the class path, makes R and resources.ap_ with Debian's aapt,
# writes Robolectric's test_config.properties and the API stand-in's key and hosts file.
set -euo pipefail
target=$1 framework=$2 ip=${3:-127.0.0.1}
base=$(pwd)
aar=$target/aar classes=$target/classes assets=$target/assets
mkdir -p "$classes" "$assets" "$target/generated-sources/r"
resdirs=() packages=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
    rm -rf "$classes/META-INF"
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
# topsnackbar's R (its stand-in lives in stubs/lib) is made from the same resources
packages+=(com.androidadvance.topsnackbar)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A "$assets" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.pelnoren.biodymanager
PROPS

# the web API stand-in: both hosts on this machine, served with a key made here
stub=$target/stub
mkdir -p "$stub"
echo "$ip api.example service.example" > "$stub/hosts"
if [ ! -f "$stub/keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:service.example,dns:api.example -storetype PKCS12 \
    -keystore "$stub/keystore.p12" -storepass changeit -keypass changeit >/dev/null
fi
