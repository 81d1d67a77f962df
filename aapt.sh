#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies).
#  - unzips every AAR copied to target/aars/{main,test}
#  - puts classes.jar + libs/*.jar of main AARs into target/classes (compile + test class path)
#    and of test-only AARs (androidx.test:monitor, espresso-idling-resource) into target/test-classes
#  - patches aapt2-only syntax in AAR res, runs aapt over app res + every AAR res dir, generating
#    R.java (final ids) for the app package and for every AAR package whose bytecode references
#    its own R, and packages the binary resources apk (resources.arsc + compiled manifest/xml)
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail

BASEDIR="$1"            # ${project.basedir}
OUT="$2"                # ${project.build.directory}
FRAMEWORK="$3"          # /usr/share/android-framework-res/framework-res.apk
AAPT="${4:-aapt}"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
GEN="$OUT/generated-sources/r"
APK="$OUT/resources.ap_"

unz() {                  # unzip, tolerating "nothing matched an -x pattern" (exit 11)
  local rc=0
  unzip -qq "$@" 2>/dev/null || rc=$?
  [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ] || { echo "unzip failed ($rc): $*" >&2; exit 1; }
}

explode() {              # $1 = dir with *.aar, $2 = class output dir
  local aar d j keep
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unz -o "$aar" -d "$d"
    # old support AARs are unzipped after androidx ones (alphabetical) and must not overwrite the
    # few classes both ship (android.support.v4.os.ResultReceiver, IconCompatParcelizer, ...)
    case "$(basename "$d")" in com.android.support.*) keep=-n ;; *) keep=-o ;; esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unz $keep "$j" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
  done
  return 0
}

explode "$OUT/aars/main" "$OUT/classes"
explode "$OUT/aars/test" "$OUT/test-classes"

RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for d in "$OUT"/aars/main/*/; do
  d="${d%/}"
  [ -f "$d/AndroidManifest.xml" ] || continue
  case "$(basename "$d")" in
    # old support lib (needed only for slidinguppanel's classes): its attrs clash in format with the
    # androidx ones; the same resource names come from androidx res, so only its R package is generated
    com.android.support.*) ;;
    *)
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt2-only syntax that aapt (v1) rejects:
        #   <id name="x"/>                         -> <item type="id" name="x"/>
        #   <attr format="float" name="android:alpha"/> inside declare-styleable -> drop format
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        #   forward references "@id/x" (aapt2 resolves them; aapt wants "@+id/x")
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$d/res")
      fi ;;
  esac
  # R class only for packages whose bytecode actually references <pkg>/R$...
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # (grep -c, not -q: an early grep exit would SIGPIPE unzip and fail the pipeline under pipefail)
    n=$({ for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -e "$j" ] && unzip -p "$j"; done; } 2>/dev/null \
        | grep -ac "${pkg//.//}/R[\$;]" || true)
    if [ "${n:-0}" -gt 0 ]; then PKGS+=("$pkg"); fi
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$APK"
set +x

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "aapt.sh: $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
