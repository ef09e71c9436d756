#!/usr/bin/env bash
# The Android steps Maven cannot take itself (see build-notes in README): fetches the pinned list
# android-deps.txt (group:artifact:version:type:scope, no transitive dependencies) through a
# throwaway pom, unpacks the libraries' classes onto the class paths, compiles the app's and the
# AARs' resources with Debian's aapt into target/app.ap_ and compiles the AAR packages' R classes.
# usage: build/android.sh <build directory>
set -euo pipefail
T=$(realpath "$1"); BASE=$(dirname "$T"); AAR=$T/aar; OUT=$T/aapt
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] && command -v aapt >/dev/null || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

# 1. fetch and unpack, once per change of the list
if [ ! -f "$AAR/.done" ] || [ "$BASE/build/android-deps.txt" -nt "$AAR/.done" ]; then
  rm -rf "$AAR"; mkdir -p "$AAR"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v type scope; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$BASE/build/android-deps.txt"
    echo '</dependencies></project>'; } > "$AAR/pom.xml"
  mvn -q -B -f "$AAR/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$AAR" -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true -Dmdep.stripVersion=true -Dstyle.color=never
  for scope in compile test; do
    classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
    for f in "$AAR"/$scope/*.jar; do unzip -qo "$f" -d "$classes"; done
    for f in "$AAR"/$scope/*.aar; do
      unzip -qo "$f" -d "${f%.aar}"
      for j in "${f%.aar}"/classes.jar "${f%.aar}"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$classes"; done
    done
    # a module-info would make surefire put the classes on the module path
    rm -rf "$classes/module-info.class" "$classes/META-INF/versions"
  done
  touch "$AAR/.done"
fi

# 2. resources: the app's first (they win), each AAR's as an overlay, copied into aapt 1's syntax;
#    aapt 1 knows API 29's framework only: items naming its newer system_* colours are dropped and
#    core's android:lStar (API 31) is cut here and put back into the R classes below
rm -rf "$OUT"; mkdir -p "$OUT/res" "$OUT/r"; RES=(); PKGS=()
for d in "$AAR"/*/*/; do
  d=${d%/}
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$OUT/res/${d##*/}"; RES+=(-S "$OUT/res/${d##*/}")
  find "$OUT/res/${d##*/}" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/@android:color\/system_/d' \
    -e 's#<attr name="android:lStar"/>##' {} +
done
aapt package -f --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES[@]}" -I "$FW" -m -J "$OUT/r" -F "$T/app.ap_" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)"

# 3. the hand-written R.java stays: its ids must be those of the table (res/values/public.xml)
for id in $(grep -oE '[A-Za-z_]+ = 0x7f[0-9a-f]+' "$BASE/src/main/java/com/brilevan/app/R.java" | tr -d ' '); do
  grep -q "int $id;" "$OUT/r/com/brilevan/app/R.java" || { echo "R.java: $id is not in aapt's table" >&2; exit 1; }
done
rm -r "$OUT/r/com/brilevan"
# javadoc is most of aapt's R.java; ColorStateListItem gets android:lStar (0x01010647) back after
# android:alpha, so the indices of the styleable's own attributes move up by one
find "$OUT/r" -name R.java -exec perl -0pi -e 's#^ */\*\*.*?\*/\n##gms;
  s#(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )#${1}0x01010647, #;
  s#(int ColorStateListItem_(alpha|lStar) = )(\d+)#$1.($3 + 1)#ge;
  s#(\n( *)public static final int ColorStateListItem_android_alpha = 1;)#$1\n$2public static final int ColorStateListItem_android_lStar = 2;#' {} +
javac -nowarn -d "$T/classes" $(find "$OUT/r" -name R.java)

# 4. what Robolectric reads of the build
mkdir -p "$T/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$BASE/src/main/AndroidManifest.xml" "android_resource_apk=$T/app.ap_" \
  android_custom_package=com.brilevan.app > "$T/test-classes/com/android/tools/test_config.properties"
