#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR to target/aar (main) and target/aar-test (test-only).
#  1. unzips each AAR to target/aar-x/<name>
#  2. unzips its classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test)
#  3. runs aapt v1 once over app res + every library res -> target/resources.ap_ and R.java
#     for the app package and (--extra-packages) every library package
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?project basedir}
T="$BASE/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
X="$T/aar-x"
GEN="$T/generated-sources/r"
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unz() { # unz ZIP DEST [unzip-args...]
  local zip=$1 dest=$2; shift 2
  if command -v unzip >/dev/null; then unzip -qq -o "$zip" -d "$dest" "$@" 2>/dev/null || [ $? -eq 11 ]
  else mkdir -p "$dest" && (cd "$dest" && jar xf "$zip"); fi
}

# Order matters for aapt: app res first (highest priority), then libraries, dependents before
# their dependencies. LIB_ORDER lists known names first; anything else found is appended.
LIB_ORDER="design preference-v7 appcompat-v7 recyclerview-v7 animated-vector-drawable
 support-vector-drawable support-v4 fresco drawee imagepipeline imagepipeline-base fbcore"
names=()
for n in $LIB_ORDER; do [ -f "$T/aar/$n.aar" ] && names+=("$n"); done
for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar)
  [[ " ${names[*]} " == *" $n "* ]] || names+=("$n")
done

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
add_aar() { # add_aar AARFILE CLASSDIR
  local aar=$1 cls=$2 n d pkg
  n=$(basename "$aar" .aar); d="$X/$n"
  unz "$aar" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$cls" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$cls" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    echo "$cls" | grep -q test-classes || { RES_ARGS+=(-S "$d/res"); PKGS+=("$pkg"); }
  fi
  return 0
}
for n in "${names[@]}"; do add_aar "$T/aar/$n.aar" "$T/classes"; done
for f in "$T"/aar-test/*.aar; do [ -f "$f" ] && add_aar "$f" "$T/test-classes"; done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" -F "$T/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
set +x

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
EOF
