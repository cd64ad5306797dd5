#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# (Maven puts no AAR on a class path), compiles the app's resources with every AAR's resources as
# overlays using Debian's aapt, and writes the R classes of the AAR packages and Robolectric's
# test_config.properties. The committed com.dalrivo.R and androidx.fragment.R stay the R classes.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen-ids $T/generated-sources/r
mkdir -p $T/aar-x $T/gen-ids/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

unpack() { # $1 = AAR, $2 = where its classes go
    d=$T/aar-x/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    return 0
}

for aar in $T/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/test-classes; done
rm -rf $T/aar-x && mkdir -p $T/aar-x
RES=""
PACKAGES=""
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        # aapt 1 is older than these AARs: <id name> becomes <item type="id">, and attributes
        # of the android namespace lose their format
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        RES="$RES -S $d/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ "$pkg" != "androidx.fragment" ]; then
        PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"
    fi
done

# Layouts refer to ids that another file declares later: declare every @+id up front
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat $T/aar-x/*/res/layout*/*.xml src/main/res/layout*/*.xml 2>/dev/null \
        | grep -o '@+id/[A-Za-z0-9_]*' | sed 's#@+id/##' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > $T/gen-ids/values/gen_ids.xml

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -S $T/gen-ids \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PACKAGES"
rm -f $T/generated-sources/r/com/dalrivo/R.java $T/generated-sources/r/androidx/fragment/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.dalrivo
EOF
