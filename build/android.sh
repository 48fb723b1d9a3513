#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# the support library AARs' classes go into target/classes and their res to aapt, aapt makes
# R and the resources file that Robolectric loads, gcc builds the native engine stand-in, and
# keytool makes the certificate of the local licence and update server stand-ins and a trust
# store for it.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native" "$target/stubs" \
    "$target/test-classes/com/android/tools"

# AARs (copied in repository layout, since two share a file name)
res_dirs=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$name"
    if [ ! -d "$dir" ]; then
        rm -rf "$dir.part"
        mkdir -p "$dir.part"
        (cd "$dir.part" && unzip -q -o "$aar")
        if [ -f "$dir.part/classes.jar" ]; then
            (cd "$target/classes" && unzip -q -o "$dir.part/classes.jar")
        fi
        mv "$dir.part" "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
done

# R classes and the resources file
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.watchdog.security
PROPS

# Native engine stand-in
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libengine.so" "$base/stubs/engine/engine.c"

# Certificate of the licence and update server stand-ins, trusted by the runs through
# javax.net.ssl.trustStore
if [ ! -f "$target/stubs/truststore.jks" ]; then
    keytool -genkeypair -noprompt -alias licence -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=check.vendor.example" -ext "SAN=dns:check.vendor.example,dns:cloud.updates.example" \
        -keystore "$target/stubs/server.jks" -storepass changeit -keypass changeit
    keytool -exportcert -noprompt -alias licence -keystore "$target/stubs/server.jks" \
        -storepass changeit -file "$target/stubs/licence.cer"
    keytool -importcert -noprompt -alias licence -file "$target/stubs/licence.cer" \
        -keystore "$target/stubs/truststore.jks" -storepass changeit
fi
