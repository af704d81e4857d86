#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin in the
# generate-sources phase (after dependency:build-classpath wrote the AAR lists).
#   1. unpack every AAR (lists target/aar/main.txt, target/aar/test.txt)
#   2. put their classes.jar (+ libs/*.jar) on the class path by extracting them into
#      target/classes (main AARs) and target/test-classes (test-only AARs)
#   3. patch library res/ for Debian's aapt (aapt1 + API 29 framework-res)
#   4. aapt package: resource apk for Robolectric + R.java for the app and for every
#      library package that has resources (--extra-packages)
#   5. com/android/tools/test_config.properties for Robolectric
# usage: android-res.sh BASEDIR BUILDDIR APP_PACKAGE
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APPRES=$BASE/src/main/res
AAR=$OUT/aar
GEN=$OUT/generated-sources/r
STAMP=$OUT/android-res.stamp

command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Up to date? (AAR lists, manifest, app res, this script all older than the stamp)
inputs=("$AAR/main.txt" "$AAR/test.txt" "$MANIFEST" "$0"); [ -d "$APPRES" ] && inputs+=("$APPRES")
if [ -f "$STAMP" ] && [ -f "$OUT/resources.ap_" ] && [ -d "$OUT/classes/androidx" ] \
   && [ -z "$(find "${inputs[@]}" -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi

mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN"
ressargs=(); pkgs=()
for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  for f in $(tr ':' ' ' < "$AAR/$scope.txt"); do
    n=$(basename "$f" .aar); d=$AAR/$scope/$n
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f" classes.jar R.txt AndroidManifest.xml res/ libs/)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 predates the <id name=".."/> shorthand of aapt2, and API 29's framework-res
      # has no android:lStar (API 31): rewrite / drop them.
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#[[:space:]]android:lStar="[^"]*"##g'
      ressargs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

rm -rf "$GEN"; mkdir -p "$GEN"
appres=(); [ -d "$APPRES" ] && appres=(-S "$APPRES")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --custom-package "$PKG" \
  -M "$MANIFEST" -I "$FW" "${appres[@]}" "${ressargs[@]}" \
  -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"

# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which
# the lStar patch above dropped: alias it to the library's own lStar attribute index.
grep -rl 'ColorStateListItem_lStar = ' "$GEN" | xargs -r sed -i -E \
  's#^([[:space:]]*)public static int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#'

# A committed R.java for the app package wins over the generated one (its ids are pinned
# with res/values/public.xml, so both agree).
pkgdir=${PKG//.//}
if ls "$BASE"/src/main/*/"$pkgdir"/R.java >/dev/null 2>&1; then
  rm -f "$GEN/$pkgdir/R.java"; echo "android-res.sh: using committed $pkgdir/R.java"
fi

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
EOF
touch "$STAMP"
echo "android-res.sh: $(wc -w < <(tr ':' ' ' < "$AAR/main.txt")) main + $(wc -w < <(tr ':' ' ' < "$AAR/test.txt")) test AARs, ${#pkgs[@]} library R classes, $OUT/resources.ap_"
