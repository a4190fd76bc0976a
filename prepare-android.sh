#!/bin/sh
# Run by Maven in process-sources: unpacks the AARs that maven-dependency-plugin copied, links the
# app's and the libraries' resources with Debian's aapt (the libraries' R classes come from it; the
# app's R is src/main/java/dev/cyvinex/manager/R.java), writes Robolectric's test_config.properties
# and makes the stub server's certificate (stubs/) when it is missing.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes/com/android/tools
res="-S src/main/res"
packages=
for aar in $t/dependency/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; s|"android:lStar"/|"android_lStar" format="float"/|' {} +
    res="$res -S $d/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $res -J $t/gen -F $t/manager.ap_ --extra-packages "${packages#:}"
rm $t/gen/dev/cyvinex/manager/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dev.cyvinex.manager\n' \
  "$PWD/$t/manager.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
if [ ! -f $t/trust.p12 ]; then
  names=$(sed -n 's/^127.0.0.1 *//p' stubs/hosts | tr ' ' '\n' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=stub -ext "SAN=$names" \
    -keystore $t/server.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias stub -keystore $t/server.p12 -storepass changeit -file $t/stub.cer
  keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/trust.p12 -storetype PKCS12 -storepass changeit
fi
