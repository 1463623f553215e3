#!/usr/bin/env bash
# Runs at generate-sources, after maven-dependency-plugin copied every AAR of
# the build to target/aars/{main,test}/<artifactId>-<version>.aar.
#  0. unpacks each AAR into target/aars/{main,test}/<artifactId>-<version>/;
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by
#     extracting it into target/classes (main) or target/test-classes (test);
#  2. links the app's res/ with every AAR's res/ using aapt (v1), writing R.java
#     for the app package and for each library package (--extra-packages), and
#     the resource APK Robolectric loads;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Usage: android-resources.sh <basedir> <build-dir> <app-package>
set -euo pipefail
base=$1; target=$2; pkg=$3
aars=$target/aars
out=$target/android
gen=$target/generated-sources/aapt
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

# compose-settings' POMs import compose-bom 2023.01.00, which is not served, so Maven can't take
# them as dependencies: their AARs (which need only Compose) are fetched alone and copied here
repo=${M2_REPO:-$HOME/.m2/repository}
for a in compose-settings-ui-m3 compose-settings-storage-base; do
  f=$repo/com/github/alorma/$a/0.22.0/$a-0.22.0.aar
  if [ ! -f "$f" ]; then
    mkdir -p "${f%/*}"
    curl -fsSL -o "$f.part" "https://repo.maven.apache.org/maven2/com/github/alorma/$a/0.22.0/$a-0.22.0.aar"
    mv "$f.part" "$f"
  fi
  cp -p "$f" "$aars/main/"
done

# 0. unpack each AAR once (released artifacts never change under the same name),
#    and forget unpacked AARs that are no longer in the build (pom.xml deletes the
#    old .aar copies before copying the current ones)
drop_lstar=1
# (no grep -q: with pipefail, an early exit of grep would fail the pipe through SIGPIPE)
if aapt dump resources "$fw" 2>/dev/null | grep 'android:attr/lStar' >/dev/null; then drop_lstar=; fi
for d in "$aars"/main/*/ "$aars"/test/*/; do
  [ -d "$d" ] && [ ! -f "${d%/}.aar" ] && rm -rf "$d"
done
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  [ -f "$d/.unpacked" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qq -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 'assets/*' 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt (v1) lacks aapt2's <id name="x"/> shorthand: write it as <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res.apk is Android 10 (API 29): it lacks android:lStar (API 31),
    # which androidx.core's ColorStateListItem styleable names. Drop that one entry.
    if [ -n "$drop_lstar" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  fi
  touch "$d/.unpacked"
done

# 1. classes: extracted into the output directories, which are on every class path.
#    When the set of AARs changes, both directories are emptied first (kotlinc and
#    javac recompile everything anyway), so no class of a removed library stays.
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  sig=$(cd "$aars/$scope" 2>/dev/null && ls -1 *.aar 2>/dev/null | md5sum | cut -c1-32)
  if [ "$(cat "$dest/.aar-classes" 2>/dev/null)" != "$sig" ]; then
    rm -rf "$dest"; mkdir -p "$dest"
    [ $scope = main ] && rm -rf "$target/test-classes"   # test-classes depends on main's set too
    for jar in "$aars"/$scope/*/classes.jar "$aars"/$scope/*/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/9/module-info.class' 'module-info.class' 2>/dev/null || [ $? = 11 ]
    done
    echo "$sig" > "$dest/.aar-classes"
  fi
done

# 2. resources
mkdir -p "$out" "$gen"
res_args=(-S "$base/src/main/res")
extra=()
for d in "$aars"/main/*/ "$aars"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "${d%/}/res"); fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
  fi
done
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen"/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$gen" -F "$out/resources.ap_" \
  --custom-package "$pkg" --extra-packages "$extra_list"
echo "aapt: $(( ${#res_args[@]} / 2 )) res folders, R.java for $pkg and $(echo "$extra_list" | tr ':' '\n' | grep -c .) library packages"

# 3. Robolectric's build-system configuration (read by RobolectricTestRunner)
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
