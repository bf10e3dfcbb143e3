#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin
# has written the AAR paths to target/aars.txt and target/test-aars.txt:
# - unpacks each AAR's classes into target/classes (test AARs into target/test-classes);
# - compiles src/main/res with the AARs' res/ through Debian's aapt 1 into target/app.ap_;
# - writes R for the library packages (one shared copy, each package's R extends it);
#   the committed R.java files of com.midara.gepu and androidx.recyclerview are the ones compiled,
#   and the build fails when one of their constants differs from aapt's;
# - writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/r-gen $T/generated-sources/r
mkdir -p $T/aar $T/r-gen $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

res=(-S src/main/res)
pkgs=()
unpack() { # $1: file with the AAR paths, $2: where their classes go
  local a d j
  for a in $(tr ':' ' ' < "$1"); do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then
      # aapt 1 reads no aapt2-only syntax: rewrite it in the unpacked copy.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack $T/aars.txt $T/classes
unpack $T/test-aars.txt $T/test-classes

aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J $T/r-gen --output-text-symbols $T -F $T/app.ap_

# The committed constants must be the ones aapt gave.
awk 'FNR == NR { if ($1 == "int") v[$2 "/" $3] = $4; next }
     /static final class/ { t = $4 }
     /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
       k = t "/" $4; x = $6; sub(";", "", x)
       if ((k in v) && v[k] != sprintf("0x%08x", x)) { print "R.java: " k " is " v[k] " in aapt"; bad = 1 }
     }
     END { exit bad }' $T/R.txt src/main/java/com/midara/gepu/R.java src/main/java/androidx/recyclerview/R.java

# One copy of aapt's R for the libraries, in a package of the project's own.
base=com.midara.gepu.libres
mkdir -p $T/generated-sources/r/${base//.//}
sed -e "s/^package com.midara.gepu;/package $base;/" -e 's/public static final class/public static class/' \
  $T/r-gen/com/midara/gepu/R.java > $T/generated-sources/r/${base//.//}/R.java
types=$(sed -n 's/.*public static final class \([a-z]*\) {.*/\1/p' $T/r-gen/com/midara/gepu/R.java)
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = androidx.recyclerview ] && continue
  mkdir -p $T/generated-sources/r/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $base.R.$t {}"; done
    echo "}"; } > $T/generated-sources/r/${p//.//}/R.java
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.midara.gepu
EOF
