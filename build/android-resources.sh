#!/usr/bin/env bash
# Build step run by Maven (antrun, phase initialize): puts every AAR's classes on the class path
# (target/classes) and compiles the app's and the libraries' resources with Debian's aapt into
# R.java (target/generated-sources/r) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/res" "$T/generated-sources/r"

# aapt v1 cannot read some newer resource syntax: rewrite a copy.
rewrite() {
  local src="$1" dst="$2"
  rm -rf "$dst"; cp -r "$src" "$dst"
  find "$dst" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
  find "$dst" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
}

extra=""
resdirs=()
for f in "$T"/aar-files/*.aar; do
  n="$(basename "$f" .aar)"
  d="$T/aar/$n"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
    [ -d "$d/res" ] && rewrite "$d/res" "$T/res/$n"
    touch "$d/.unpacked"
  fi
  if [ -d "$T/res/$n" ]; then
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    extra="$extra:$pkg"
    resdirs+=(-S "$T/res/$n")
  fi
done

rewrite "$B/src/main/res" "$T/res/_app"
# aapt v1 has no "navigation" resource type: compile the graphs as xml resources and alias them below.
navs=""
if [ -d "$T/res/_app/navigation" ]; then
  mkdir -p "$T/res/_app/xml"
  for g in "$T/res/_app/navigation"/*.xml; do navs="$navs $(basename "$g" .xml)"; mv "$g" "$T/res/_app/xml/"; done
  rmdir "$T/res/_app/navigation"
  grep -rl '@navigation/' "$T/res/_app" | xargs -r sed -i 's/@navigation\//@xml\//g' || true
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$T/res/_app" "${resdirs[@]}" \
  --extra-packages "${extra#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

R="$T/generated-sources/r/com/velsarix/musicplayer/allformat/videoplayer/R.java"
if [ -n "$navs" ]; then
  alias="  public static final class navigation {"
  for n in $navs; do alias="$alias public static final int $n = xml.$n;"; done
  sed -i "\$s/}\$/$alias }\n}/" "$R"
fi

# Robolectric finds the binary resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.velsarix.musicplayer.allformat.videoplayer
PROPS
