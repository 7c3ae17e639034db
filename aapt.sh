#!/usr/bin/env bash
# Resource step of the build, run by pom.xml in generate-sources (Maven has no aar support):
# unpacks the AARs that copy-dependencies put in target/aars and target/aars-test, puts their
# classes into target/classes (test AARs into target/test-classes), compiles the app's and the
# libraries' res/ with Debian's aapt into target/resources.ap_, writes the libraries' R.java
# (the committed com/zalsanix/reclite/R.java stays) and Robolectric's test_config.properties.
set -euo pipefail
B=$(pwd); T=$B/target; U=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$T/r" "$T/generated-sources/aapt"
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/tmp" "$T/r"

unpack() { # aar, classes dir
  local d=$U/$(basename "$1" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  rm -rf "$2/META-INF"
}
pkgs=(); res=()
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"; d=$U/$(basename "$a" .aar)
  [ -d "$d/res" ] || continue
  # aapt2's <id name=".."/> is aapt1's <item type="id" name=".."/>
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
for a in "$T"/aars-test/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# Debian's framework-res.apk is API 29; core's res needs android:attr/lStar (API 31).
L=$T/lstar; mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

# API 29's foregroundServiceType knows no camera|microphone: aapt gets the manifest without it
# (Robolectric reads src/main/AndroidManifest.xml itself).
sed 's/ android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" -I "$FW" -I "$L/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r" -F "$T/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)
rm "$T/r/com/zalsanix/reclite/R.java"
cp -r "$T/r/." "$T/generated-sources/aapt/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalsanix.reclite
EOF
