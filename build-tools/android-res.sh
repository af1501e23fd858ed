#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin, merges their classes into the class path
# directories, and runs Debian's aapt to generate R.java (app + library packages) and resources.ap_.
# Env (set by exec-maven-plugin): BASEDIR, OUT, APP_PACKAGE, JAR_TOOL; optional AAPT, FRAMEWORK_RES.
set -euo pipefail
: "${BASEDIR:?}" "${OUT:?}" "${APP_PACKAGE:?}"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
JAR_TOOL="${JAR_TOOL:-jar}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # extract ZIP $1 into directory $2
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && "$JAR_TOOL" xf "$1"); fi
}

AARS="$OUT/aars"
rm -rf "$AARS"
# aar-files/ is refilled by copy-dependencies on every build; remove it so a stale AAR never lingers
trap 'rm -rf "$OUT/aar-files"' EXIT
for scope_dir in "$OUT"/aar-files/*/; do
  scope=$(basename "$scope_dir")
  case "$scope" in
    test) classes_out="$OUT/test-classes" ;;
    *)    classes_out="$OUT/classes" ;;
  esac
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$AARS/$scope/$name"
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$classes_out"
    for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && extract "$lib" "$classes_out"; done
  done
done
# drop what AARs carry that must not be on a class path
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

# library res dirs (overlays) and packages that need an R class
res_args=()
packages=()
for dir in "$AARS"/*/*/; do
  case "$dir" in "$AARS"/test/*) continue ;; esac   # test-only AARs: classes only
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets_args=()
[ -d "$BASEDIR/src/main/assets" ] && assets_args=(-A "$BASEDIR/src/main/assets")

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
[ -n "${VERBOSE:-}" ] && set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
