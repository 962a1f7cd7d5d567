#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources):
#   android-res.sh <file listing main AARs> <file listing all AARs incl. test scope> <extra R packages, ':'-separated>
# (the lists are ':'-separated, written by maven-dependency-plugin:build-classpath)
# 1. extracts classes.jar (+ libs/*.jar) of every AAR: main-scope ones into target/classes,
#    test-only ones (androidx.test:monitor, ...) into target/test-classes;
# 2. aapt2-compiles the res/ of every main AAR and of src/main/res and links them (overlays, app last)
#    against the API 29 framework-res.apk into target/android/resources.ap_ (+ assets),
#    writing R.java for the app, for the extra packages and for every library that has resources;
# 3. writes com/android/tools/test_config.properties so Robolectric (binary resources) loads that APK.
set -euo pipefail
command -v aapt2 >/dev/null && command -v unzip >/dev/null ||
  { echo "android-res.sh: needs aapt2 and unzip: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
main=":$(<"$1"):"; IFS=: read -ra all <<< "$(<"$2")"; extra=$3
T=$PWD/target; W=$T/android
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/aar" "$W/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
overlays=(); pkgs=$extra; n=0
for aar in "${all[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1)); x=$W/aar/$n
  unzip -qo "$aar" -d "$x"
  out=$T/classes; [[ $main == *":$aar:"* ]] || out=$T/test-classes
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$x/assets" ] && cp -r "$x/assets/." "$W/assets/"
  if [ -d "$x/res" ]; then
    aapt2 compile --dir "$x/res" -o "$W/aar/$n.zip"
    overlays=(-R "$W/aar/$n.zip" "${overlays[@]}")   # earlier (nearer) dependency wins: goes later
  fi
  # library code references <its package>.R: generate one for every library that declares symbols
  if [ -s "$x/R.txt" ]; then
    pkgs+=:$(grep -o '[[:space:]]package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$W/assets/"
aapt2 compile --dir src/main/res -o "$W/app.zip"
aapt2 link -o "$W/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$FW" --auto-add-overlay \
  "${overlays[@]}" -R "$W/app.zip" -A "$W/assets" \
  --java "$T/generated-sources/r" --extra-packages "$pkgs"
pkg=$(grep -o '[[:space:]]package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=$pkg
EOF
