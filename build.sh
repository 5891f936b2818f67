#!/bin/bash
# Appelé par pom.xml (generate-sources) avec le dossier main de Capacitor : fait ce que ferait
# le plugin Android de Gradle. Classes des AAR, ressources liées par aapt, R des bibliothèques,
# assets fusionnés et test_config.properties pour Robolectric.
set -e
cap=$1 t=$PWD/target
rm -rf $t/aar-x $t/r $t/assets
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/r $t/assets
cp -r src/main/assets/. $cap/assets/. $t/assets/
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
    d=$t/aar-x/$(basename $f .aar)
    unzip -qo $f -d $d
    case $f in */monitor-*|*/espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
    [ -s $d/R.txt ] || continue
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    [ -d $d/res ] || continue
    # aapt v1 ne lit ni <id name=…/> ni l'attribut android:lStar (API 31).
    sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/' \
        $(find $d/res -name '*.xml' -path '*/values*')
    res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk \
    --custom-package ${pkgs%%:*} --extra-packages ${pkgs#*:}
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.melleto.app
END
