#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs that pom.xml copies, puts their
# classes on the class path, makes the resource package and the R classes with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: main or test, $2: class folder
  for aar in "$t/aar/$1"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # aapt (v1) refuses API 31's android:lStar and aapt2's <id name="x"/> shorthand.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    fi
  done
}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res)
packages=()
for dir in "$t"/aar/main/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
rm -rf "$t/generated-sources/r" "$t/r-all"
mkdir -p "$t/generated-sources/r" "$t/r-all"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r-all" -F "$t/resources.ap_"
# The app's own R.java is committed with pinned ids (res/values/public.xml); only the libraries' are generated.
rm "$t/r-all/store/tastyplay/estimate/R.java"
cp -r "$t/r-all/." "$t/generated-sources/r/"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=store.tastyplay.estimate
PROPS
