#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied into target/aar: builds the native
# engine and the stand-in model files, unpacks the AARs, and packages the resources and assets with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main

cmake -S src/main/cpp -B target/cpp -DCMAKE_BUILD_TYPE=Release -DJAVA_HOME="$1" >/dev/null
cmake --build target/cpp -j "$(nproc)" --target talsabex_speech >/dev/null
python3 stubs/make_models.py target/models

for aar in target/aar/*.aar; do rm -rf "${aar%.aar}"; unzip -qo "$aar" -d "${aar%.aar}"; done
# aapt 1 refuses the AARs' <id name="x"/>.
sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' target/aar/*/res/values*/*.xml
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*/; do
  [[ -d $aar/res ]] || continue
  resources+=(-S "$aar/res")
  packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
rm -rf target/assets target/generated-sources/aapt
mkdir -p target/assets target/generated-sources/aapt
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
  "${resources[@]}" -A target/assets -I target/aapt/android-all.jar \
  -J target/generated-sources/aapt -F target/resources.ap_
# The app's R is the one in src/main/java.
rm target/generated-sources/aapt/app/talsabex/offline/R.java

# Maven puts no AAR on a class path: their classes.jar go into the classes folder.
for jar in target/aar/*/classes.jar; do unzip -qo "$jar" -d target/classes; done

mkdir -p target/test-classes/com/android/tools
cat >target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=app.talsabex.offline
PROPERTIES

# The start command's JVM options: java @target/launcher.args app.talsabex.offline.Launcher
cat >target/launcher.args <<ARGS
-Djava.library.path=$PWD/target/cpp
-Drobolectric.usePreinstrumentedJars=false
-cp $PWD/target/test-classes:$PWD/target/classes:$(cat target/classpath.txt)
ARGS
