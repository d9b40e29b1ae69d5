#!/usr/bin/env bash
# Android build steps Maven cannot do by itself; run by exec-maven-plugin in generate-sources.
#   android-prep.sh BASEDIR BUILDDIR APP_PACKAGE AAPT FRAMEWORK_RES_APK ANDROID_ALL_JAR
# Inputs : BUILDDIR/aar/main/*.aar (compile-scope AARs), BUILDDIR/aar/all/*.aar (all scopes),
#          BASEDIR/src/main/AndroidManifest.xml, BASEDIR/src/main/res
# Outputs: BUILDDIR/classes       <- classes.jar (+ libs/*.jar) of compile-scope AARs
#          BUILDDIR/test-classes  <- classes.jar (+ libs/*.jar) of runtime/test-only AARs
#          BUILDDIR/generated-sources/aapt/**/R.java  (app package + every AAR package with a non-empty R.txt)
#          BUILDDIR/resources.ap_ (compiled resources + binary manifest, read by Robolectric)
set -euo pipefail
base=$1 build=$2 app_pkg=$3 aapt=$4 fw=$5 android_all=$6

command -v "$aapt" >/dev/null || { echo "android-prep: '$aapt' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "android-prep: $fw missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prep: unzip not found (apt-get install unzip)" >&2; exit 1; }

unpacked=$build/aar-unpacked
gen=$build/generated-sources/aapt
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$build/classes" "$build/test-classes"

res_dirs=()
extra_pkgs=()
shopt -s nullglob
for aar in "$build"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$build/aar/main/$name.aar" ]; then dest=$build/classes; else dest=$build/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF/*.kotlin_module must come along: kotlinc needs them to see top-level functions
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AARs are built for aapt2; aapt (v1) does not know the <id name=".."/> shorthand
    find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && extra_pkgs+=("$pkg")
  fi
done

# Debian's framework-res.apk is API 29. AAR resources may name newer framework attributes
# (androidx.core >= 1.7: android:lStar). Declare every android.R.attr of the android-all jar that
# framework-res.apk lacks, with its real id, in a stub package 'android' (aapt -x gives id 0x01),
# and pass it as a second -I. aapt merges both into package 0x01 (and warns about entry counts).
stub=$build/android-attr-stub
rm -rf "$stub"; mkdir -p "$stub/res/values"
"$aapt" dump resources "$fw" 2>/dev/null \
  | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$stub/framework-attrs.txt"
javap -constants -classpath "$android_all" 'android.R$attr' \
  | sed -n 's/.* static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort -k1,1 > "$stub/android-all-attrs.txt"
{
  echo '<resources>'
  join -v1 "$stub/android-all-attrs.txt" "$stub/framework-attrs.txt" | while read -r name id; do
    printf '  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' "$name"
    printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
  done
  echo '</resources>'
} > "$stub/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
echo "android-prep: $(grep -c '<attr ' "$stub/res/values/attrs.xml") framework attrs newer than $(basename "$fw") stubbed"
"$aapt" package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/android-attrs.apk"

# -S order = priority (first wins): the library's own res/, then the AARs' (overlays, --auto-add-overlay)
cmd=("$aapt" package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml"
  -S "$base/src/main/res" "${res_dirs[@]}" -A "$base/src/main/assets"
  -I "$fw" -I "$stub/android-attrs.apk"
  --custom-package "$app_pkg"
  -J "$gen"
  -F "$build/resources.ap_")
if [ ${#extra_pkgs[@]} -gt 0 ]; then
  # one R.java per AAR package, each with every symbol, all with the ids of resources.ap_
  cmd+=(--extra-packages "$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd:)")
fi
echo "android-prep: ${cmd[*]}"
rc=0
"${cmd[@]}" > "$build/aapt.log" 2>&1 || rc=$?
# hide the expected warnings caused by the stub's longer attr type (ids 0x0101xxxx past API 29's)
grep -vE 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount|is larger than entry count|Package not found for resource #0101' \
  "$build/aapt.log" >&2 || true
exit $rc
