#!/usr/bin/env bash
# Fa el que faria el connector Android de Gradle, amb l'aapt de Debian: posa les classes de cada AAR
# a target/classes, fa les classes R i el paquet de recursos (Capacitor i androidx inclosos) i escriu
# la configuració amb què Robolectric els troba. El crida Maven (pom.xml) a generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
res=(-S "$CAP/res")
paquets=com.getcapacitor.android
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # L'aapt v1 no accepta <id name="x"/> ni android:lStar (API 31, més nou que el seu framework-res).
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --extra-packages "$paquets" -F "$T/resources.ap_"
# El codi d'androidx.core llegeix aquest camp: pren l'índex de ColorStateListItem_lStar.
sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' \
  "$T/generated-sources/r/androidx/core/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=cat.xoriguer.galeria
PROP
# El servidor d'actualitzacions de substitució (stubs/) i la confiança del client: un parell de claus
# per a updates.example i, per a la JVM de les proves, el magatzem de confiança i el fitxer de hosts.
if [ ! -f "$T/servidor.p12" ]; then
  keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext san=dns:updates.example -keystore "$T/servidor.p12" -storetype PKCS12 -storepass xoriguer -keypass xoriguer
  keytool -exportcert -rfc -alias servidor -keystore "$T/servidor.p12" -storepass xoriguer -file "$T/servidor.pem"
  keytool -importcert -noprompt -alias servidor -file "$T/servidor.pem" -keystore "$T/confianca.p12" \
    -storetype PKCS12 -storepass xoriguer
fi
printf '127.0.0.2 updates.example\n127.0.0.1 localhost\n' > "$T/hosts"
