#!/usr/bin/env bash
# Puts the AARs on the class paths and builds the resources: unpacks each AAR's classes into
# target/classes (test-only AARs into target/test-classes), then runs aapt over src/main/res and the
# libraries' res to make target/app-resources.ap_ and the libraries' R classes.
# Args: the runtime AAR class path, the test AAR class path (both ':'-separated).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
runtime=":$1:"
mkdir -p $T/aar $T/classes $T/test-classes $T/res-lib $T/generated-sources/aapt

name() { # group's last segment + artifact + version, from the repository path
  local d v a g
  d=$(dirname "$1"); v=$(basename "$d"); a=$(basename "$(dirname "$d")"); g=$(basename "$(dirname "$(dirname "$d")")")
  echo "$g-$a-$v"
}

packages=()
resdirs=()
IFS=: read -ra all <<< "$2"
for aar in "${all[@]}"; do
  [ -n "$aar" ] || continue
  n=$(name "$aar"); u=$T/aar/$n
  if [ ! -d "$u" ]; then mkdir -p "$u"; unzip -qo "$aar" -d "$u"; fi
  dest=$T/test-classes
  case "$runtime" in *":$aar:"*) dest=$T/classes ;; esac
  if [ ! -f "$dest/.aar-$n" ]; then
    for j in "$u/classes.jar" "$u"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    touch "$dest/.aar-$n"
  fi
  [ "$dest" = $T/classes ] || continue
  if [ -s "$u/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$u/res" ]; then
    r=$T/res-lib/$n
    if [ ! -d "$r" ]; then
      cp -r "$u/res" "$r"
      # aapt v1 reads neither aapt2's <id name=".."/> in values nor API 31's android:lStar.
      find "$r" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    resdirs+=(-S "$r")
  fi
done

# The hand-written R.java keeps its ids through public.xml; the manifest copy drops attributes newer than API 29.
mkdir -p $T/res-public/values
{ echo '<resources>'
  awk '/class [a-z]+ \{/ {t=$5} /int [a-zA-Z_0-9]+ = 0x7f/ {gsub(/;/,""); if (t == "style") gsub(/_/, ".", $4); print "  <public type=\"" t "\" name=\"" $4 "\" id=\"" $6 "\"/>"}' src/main/java/com/pelnotix/staff/R.java
  echo '</resources>'; } > $T/res-public/values/public.xml
mkdir -p $T/aapt
sed -E 's/ android:(enableOnBackInvokedCallback|dataExtractionRules|localeConfig|foregroundServiceType)="[^"]*"//g' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S $T/res-public -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt --extra-packages "$extra" \
  -F $T/app-resources.ap_
rm -f $T/generated-sources/aapt/com/pelnotix/staff/R.java
# ContextCompat reads ColorStateListItem_android_lStar: give it the index of the library's own lStar.
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/aapt | xargs -r sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1\n    public static final int ColorStateListItem_android_lStar=\3;/'

# Kotlin compiles a copy of src/main/java less the files that build/left-out names (README says why).
# Only changed files are copied (timestamps kept), so incremental compilation sees only them.
mkdir -p $T/kotlin-sources
cp -rup src/main/java/. $T/kotlin-sources/
(cd $T/kotlin-sources && find . -type f) | while read -r f; do [ -f "src/main/java/$f" ] || rm -f "$T/kotlin-sources/$f"; done
sed -e 's/#.*//' -e '/^\s*$/d' build/left-out | while read -r f; do rm -f "$T/kotlin-sources/$f"; done
