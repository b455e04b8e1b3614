#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every AAR that target/aars holds on the class path (target/classes),
# has aapt make the library R classes (target/r) and the resource table (target/resources.ap_), and tells Robolectric
# where they are. aapt comes from Debian's aapt, the framework from android-framework-res (see README.md).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes test-classes/com/android/tools
res=() packages=()
for file in aars/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # WebRTC's classes are in libs/ and its classes.jar is empty: unzip only warns (status 1) of that.
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes || [ $? = 1 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # This aapt rejects <id name=…/> in values and does not know android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"); fi
done
manifest=../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.ap_
# The app's own R is src/main/java/io/talbevo/teacher/R.java, whose ids res/values/public.xml pins.
rm r/io/talbevo/teacher/R.java
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$PWD/resources.ap_
android_merged_assets=$PWD/assets
android_custom_package=io.talbevo.teacher
PROPERTIES
