#!/usr/bin/env bash
# Runs inside `mvn` (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin
# copied every AAR to target/aar/{main,test}/. It:
#   1. unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes (main-scope AARs)
#      or target/test-classes (test-scope AARs) - the only class-path entries Maven always adds;
#   2. runs aapt (v1) over app res + all AAR res -> target/android/resources.ap_ (for Robolectric)
#      and R.java for every library package -> target/generated-sources/aapt;
#   3. checks that the hand-written app R.java matches the ids aapt assigned (res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$FW" ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  echo "[android-prep] installing Debian packages: ${need[*]}" >&2
  { DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}" ||
    { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"; }; } >&2
fi

X=$T/aar/x
# maven-dependency-plugin copies the current AAR set afresh each build (we delete the copies at the end);
# if the set changed (version bump), throw away everything extracted from the old set.
FP=$(cd "$T/aar" && find main test -name '*.aar' 2>/dev/null | sort | md5sum | cut -d' ' -f1)
if [ -f "$T/aar/fingerprint" ] && [ "$(cat "$T/aar/fingerprint")" != "$FP" ]; then
  echo "[android-prep] AAR set changed: re-extracting" >&2
  rm -rf "$X" "$T/classes" "$T/test-classes"
fi
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out/META-INF/aar-stamps" "$X/$scope"
  for f in "$T/aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$X/$scope/$n
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      # framework-res.apk from Debian is API 29: android:lStar (API 31) cannot be linked.
      if [ -d "$d/res" ]; then
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/"android:lStar"/d' || true
        # aapt v1 doesn't know the aapt2 shorthand <id name="x"/>
        grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
        # Wear OS only qualifiers: aapt v1 rejects overlay files with no base ("nothing matches overlay file")
        rm -rf "$d"/res/*-watch*
      fi
      touch "$d/.done"
    fi
    if [ ! -f "$out/META-INF/aar-stamps/$n" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
      done
      touch "$out/META-INF/aar-stamps/$n"
    fi
  done
done

RES=(); PKGS=()
for d in "$X"/main/* "$X"/test/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | paste -sd: -)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

# TEMPORARY with kotlin.main.sources in pom.xml: drop the stale copy of the sources before it is made anew
rm -rf "$T/sources-without-ui"
A=$T/android; G=$T/generated-sources/aapt
rm -rf "$A/r" "$G"; mkdir -p "$A/r" "$G"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
# merged manifest (app + every AAR's components/meta-data), used by aapt and by Robolectric
java "$(dirname "$0")/ManifestMerge.java" "$A/AndroidManifest.xml" src/main/AndroidManifest.xml "$X"/main/*/AndroidManifest.xml "$X"/test/*/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$A/AndroidManifest.xml" -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -F "$A/resources.ap_" -J "$A/r" --extra-packages "$EXTRA"

# library R classes -> generated sources; the app's own R.java stays hand-written
APP_DIR=${APP_PKG//.//}
( cd "$A/r" && find . -name R.java ! -path "./$APP_DIR/R.java" -exec cp --parents {} "../../generated-sources/aapt/" \; )

# the hand-written R must agree with the resource table
flat() { awk '/static final class/ {for(i=1;i<=NF;i++) if($i=="class") c=$(i+1)}
  /public static (final )?int [A-Za-z0-9_]+ *=/ {l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); print c "." l}' "$1" |
  while IFS='=' read -r k v; do echo "$k=$((v))"; done; }
bad=0
while IFS= read -r line; do
  grep -qxF "$line" <(flat "$A/r/$APP_DIR/R.java") || { echo "[android-prep] R.java mismatch: $line (aapt: $(flat "$A/r/$APP_DIR/R.java" | grep "^${line%%=*}=" || echo missing))" >&2; bad=1; }
done < <(flat "src/main/java/$APP_DIR/R.java")
[ $bad = 0 ] || { echo "[android-prep] fix res/values/public.xml" >&2; exit 1; }
echo "$FP" > "$T/aar/fingerprint"
rm -rf "$T/aar/main" "$T/aar/test"
echo "[android-prep] ok: ${#RES[@]} res args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages, $A/resources.ap_"
