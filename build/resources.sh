#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: puts the AARs' classes on the class
# path (target/classes), compiles the resources with Debian's aapt into target/resources.ap_ with R
# classes for the libraries, and tells Robolectric where the compiled resources and manifest are.
set -euo pipefail
base="$1"; framework="$2"; t="$base/target"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
# The sources to compile: src/main/java less the api files that repeat a fuller one.
rm -rf "$t/main-src"; cp -r "$base/src/main/java" "$t/main-src"
for f in ApiGetJson ApiFetchCaptcha ApiFetchCategories ApiDownloadBook; do
  rm "$t/main-src/com/torvofen/ebook/api/$f.kt"
done
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  rm -rf "$d"; unzip -qo "$a" -d "$d"
done
# Debian's aapt knows ids only in the <item type="id"> form.
find "$t"/aar/*/res/values* -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
for d in "$t"/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*.MF'; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.viewpager and coil.base keep the R classes that the sources hold.
    case "$p" in ""|androidx.viewpager|coil.base) ;; *) pkgs+=("$p");; esac
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
androidall="$3"; : > "$t/removed-attrs"
# Debian's framework-res is older than the libraries: attributes that it lacks leave their styleables.
for try in $(seq 1 40); do
  if out=$(aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --extra-packages "$extra" 2>&1); then break; fi
  a=$(echo "$out" | sed -n 's/.*unable to find attribute android:\([A-Za-z_]*\).*/\1/p' | head -1)
  [ -n "$a" ] || { echo "$out" >&2; exit 1; }
  # Remember the styleables that held it: their R fields come back below with the framework's id.
  id=$(javap -constants -cp "$androidall" 'android.R$attr' | sed -n "s/.* int $a = \([0-9]*\);/\1/p")
  find "$t"/aar/*/res/values* -name '*.xml' -exec awk -v a="$a" -v id="$id" '
    /<declare-styleable / { match($0, /name="[^"]*"/); s = substr($0, RSTART + 6, RLENGTH - 7) }
    index($0, "<attr name=\"android:" a "\"") && s != "" { print s, a, id }
    /<\/declare-styleable>/ { s = "" }' {} + | sort -u >> "$t/removed-attrs"
  find "$t"/aar/*/res/values* -name '*.xml' -exec sed -i "/<attr name=\"android:$a\"/d; s/android:$a=\"[^\"]*\"//g" {} +
done
# Each styleable whose framework attribute aapt could not see gets it back at the end of its array
# (Robolectric's SDK has it), so that the libraries' R fields for it exist.
while read -r st a id; do
  for r in $(grep -rl "int\[\] $st = " "$t/generated-sources/r"); do
    awk -v st="$st" -v a="$a" -v id="$id" '
      $0 ~ "int\\[\\] " st " = " { inarr = 1; n = 0; print; next }
      inarr && /};/ { printf "            %s%s\n", (n ? ", " : ""), id; print
        printf "        public static final int %s_android_%s = %d;\n", st, a, n; inarr = 0; next }
      inarr { n += gsub(/0x[0-9a-fA-F]+/, "&") }
      { print }' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
  done
done < "$t/removed-attrs"
# The newer version that the stand-in server's update endpoint serves.
aapt package -f -M "$base/stubs/server/update/AndroidManifest.xml" -I "$framework" -F "$t/stub-update.apk"
# The app's own R.java, with its fixed ids, stays in the sources.
rm -f "$t/generated-sources/r/com/torvofen/ebook/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torvofen.ebook
PROPS
