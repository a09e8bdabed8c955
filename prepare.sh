#!/bin/sh
# Run by Maven (generate-sources) after it copies the AARs into target/aar: they are unpacked, their classes go into
# target/classes, aapt makes the R classes and the resource APK (app res first, then each AAR's), gcc builds
# the native library native-lib.
set -e
cd "$(dirname "$0")"
res="-S src/main/res"
pkgs=""
mkdir -p target/classes target/generated-sources/r target/native
for file in target/aar/*.aar; do
    aar="${file%.aar}"
    mkdir -p "$aar" && (cd "$aar" && "$JAVA_HOME/bin/jar" xf "../$(basename "$file")")
    [ -d "$aar/res" ] && res="$res -S $aar/res"
    [ -s "$aar/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
    [ -f "$aar/classes.jar" ] && (cd target/classes && "$JAVA_HOME/bin/jar" xf "../../$aar/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_ --extra-packages "${pkgs#:}"
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libnative-lib.so src/main/cpp/native-lib.c
