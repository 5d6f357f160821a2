#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Puts the AARs' classes on the class path, links the app's
# and the AARs' resources with Debian's aapt into R classes and the resource apk that Robolectric
# loads, and builds the app's native libraries into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/aar-x

# AARs: classes (keeping META-INF/*.kotlin_module for Kotlin's extension functions) and res/.
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d $T/classes; done
    if [ -d "$dir/res" ]; then
      # aapt of API 29 reads neither -v30+ folders, android:lStar, nor <id name=.../>.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aapt of API 29 rejects foreground service types added later: its copy of the manifest has none.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

# Native libraries loaded by System.loadLibrary.
if [ -f src/main/c/realtime_ogg_opus.c ]; then
  gcc -O2 -shared -fPIC -I/usr/lib/jvm/java-17-openjdk-$(dpkg --print-architecture)/include \
    -I/usr/lib/jvm/java-17-openjdk-$(dpkg --print-architecture)/include/linux \
    src/main/c/realtime_ogg_opus.c $(pkg-config --cflags --libs libopusenc opus) -o $T/native/librealtime_ogg_opus.so
fi
if [ -f src/main/c/audio_enhance_agc.cpp ]; then
  g++ -O2 -shared -fPIC -I/usr/lib/jvm/java-17-openjdk-$(dpkg --print-architecture)/include \
    -I/usr/lib/jvm/java-17-openjdk-$(dpkg --print-architecture)/include/linux \
    src/main/c/audio_enhance_agc.cpp stubs/mnn/mnn_engine.cpp \
    $(pkg-config --cflags --libs webrtc-audio-processing) -o $T/native/libaudio_enhance_mnn.so
fi
