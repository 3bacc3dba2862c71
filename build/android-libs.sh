#!/usr/bin/env bash
# Unpacks the newest version of each library of the pom's "android" profile into target/classes
# and links their resources into R and target/res.apk.
set -e
cd "$(dirname "$0")/.."
[ -f target/res.apk ] && exit 0
T=target/android; M=~/.m2/repository
rm -rf $T; mkdir -p $T/lib $T/res $T/gen target/classes/com/android/tools
mvn -q -B -Pandroid org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile=$T/tree.txt
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  awk '/^[+\\]- /{k = $2 !~ /^(org.robolectric|junit):/} k' $T/tree.txt |
    grep -oE '[a-zA-Z0-9._-]+:[a-zA-Z0-9._-]+:(jar|aar):[^: ]+:(compile|runtime)' | grep -v '^org.jetbrains.kotlin:' |
    awk -F: '{print $1":"$2, $4}' | sort -k1,1 -k2,2V | awk '{v[$1]=$2} END {for (k in v) print k":"v[k]}' |
    while IFS=: read g a v; do
      p=$(grep -om1 '<packaging>[a-z]*' $M/${g//.//}/$a/$v/$a-$v.pom | cut -c12-)
      [ "$p" = pom ] && continue; [ "$p" = aar ] || p=jar
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  echo '</dependencies></project>'; } > $T/pom.xml
mvn -q -B -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
pkgs=
for f in $T/lib/*; do
  if [[ $f == *.aar ]]; then
    d=$T/res/$(basename $f .aar); mkdir -p $d
    unzip -qo $f classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] && pkgs=$pkgs:$(grep -om1 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
  else
    unzip -qo $f -d target/classes
  fi
done
rm -f target/classes/module-info.class
find $T/res -path '*/res/*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/g' {} +
aapt package -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(ls -d $T/res/*/res | sed 's/^/-S /') \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F target/res.apk
javac -nowarn -d target/classes $(find $T/gen -name R.java)
echo "android_resource_apk=$PWD/target/res.apk" > target/classes/com/android/tools/test_config.properties
