#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $TARGET/aars:
#   classes.jar (+ libs/*.jar) -> $TARGET/classes  (so javac, kotlinc and surefire see them)
#   res/ -> linked by Debian's aapt (aapt1) together with src/main/res
# Writes R.java for the app package, $EXTRA_PACKAGES and every AAR package whose classes use their R,
# $TARGET/android/resources.ap_ (res + src/main/assets) and com/android/tools/test_config.properties
# (Robolectric 4.18.1 reads only android_merged_manifest, android_resource_apk, android_custom_package).
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
SKIP_R_PACKAGES=${SKIP_R_PACKAGES:-}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

AARS=$TARGET/aars; X=$TARGET/aar-unpacked; OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$X" "$GEN" "$OUT"; mkdir -p "$X" "$GEN" "$OUT" "$TARGET/classes"

res_args=(); pkgs=()
for aar in "$AARS"/*.aar; do
  [ -e "$aar" ] || continue
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$TARGET/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' >/dev/null
  done
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 rejects a format= on a framework attr inside <declare-styleable> ("already been defined")
    # and the short <id name="x"/> form ("Found tag id where item is expected")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[A-Za-z_]+)"/<attr name="\1"/g; s/<attr name="(android:[A-Za-z_]+)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<id name="([^"]+)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
  fi
done

# R classes are needed only for the AAR packages whose code references <pkg>/R$...
used=$(for j in "$X"/*/classes.jar "$X"/*/libs/*.jar; do [ -f "$j" ] && unzip -p "$j" | grep -a -o '[A-Za-z][A-Za-z0-9_/]*/R\$[a-z]*' || true; done \
       | sed 's#/R\$.*##; s#/#.#g' | sort -u)
extra=$(printf '%s\n' "$APP_PACKAGE" ${EXTRA_PACKAGES//:/ } $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -x -F -f <(echo "$used") || true) | sort -u \
        | grep -v -x -F -e "$APP_PACKAGE" $(for s in ${SKIP_R_PACKAGES//:/ }; do printf -- '-e %s ' "$s"; done) | paste -sd: -)

app_res=(); [ -d "$BASEDIR/src/main/res" ] && app_res=(-S "$BASEDIR/src/main/res")
assets=(); [ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --custom-package "$APP_PACKAGE" \
  ${extra:+--extra-packages "$extra"} -F "$OUT/resources.ap_"

tc=$TARGET/test-classes/com/android/tools; mkdir -p "$tc"
{ echo "android_merged_manifest=$OUT/AndroidManifest.xml"
  echo "android_resource_apk=$OUT/resources.ap_"
  echo "android_custom_package=$APP_PACKAGE"; } > "$tc/test_config.properties"
echo "android-res: $(ls "$AARS" | wc -l) AARs, R for $APP_PACKAGE:$extra"
