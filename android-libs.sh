#!/usr/bin/env bash
# Takes the AndroidX AARs apart for Maven: their classes into target/android/{main,test}.jar,
# their res with the app's through Debian's aapt into R classes and target/android/resources.apk.
set -e
cd "$(dirname "$0")"
T=target/android
MAIN="androidx.activity:activity{,-compose,-ktx}:1.9.3 androidx.annotation:annotation-experimental:1.4.1
 androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-runtime:2.2.0 androidx.arch.core:core-common:2.2.0:jar
 androidx.autofill:autofill:1.0.0 androidx.collection:collection-{jvm,ktx}:1.4.4:jar
 androidx.compose.animation:animation{,-core}-android:1.7.6 androidx.compose.foundation:foundation{,-layout}-android:1.7.6
 androidx.compose.material:material-{icons-core,ripple}-android:1.7.6 androidx.compose.runtime:runtime{,-saveable}-android:1.7.6
 androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.6 androidx.compose.material3:material3-android:1.3.1
 androidx.concurrent:concurrent-futures:1.2.0:jar androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.0
 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
 androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-common-{jvm,java8}:2.8.7:jar
 androidx.lifecycle:lifecycle-{livedata-core,process,runtime-android,runtime-compose-android,runtime-ktx-android,viewmodel-android,viewmodel-ktx,viewmodel-savedstate}:2.8.7
 androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate{,-ktx}:1.2.1 androidx.startup:startup-runtime:1.1.1
 androidx.swiperefreshlayout:swiperefreshlayout:1.1.0 androidx.tracing:tracing:1.2.0 androidx.versionedparcelable:versionedparcelable:1.1.1
 com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar"
TEST="androidx.compose.ui:ui-test{,-junit4}-android:1.7.6 androidx.test:annotation:1.0.1 androidx.test:{core,runner}:1.7.0
 androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-{core,idling-resource}:3.7.0 androidx.test.ext:junit:1.3.0
 androidx.test.services:storage:1.6.0 javax.inject:javax.inject:1:jar org.hamcrest:hamcrest-library:1.3:jar
 org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0:jar"
rm -rf $T && mkdir -p $T/gen $T/main $T/test $T/x
for set in MAIN TEST; do
  for d in $(eval echo ${!set}); do
    IFS=: read g a v t <<< "$d"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done > $T/$set.xml
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>$set</artifactId><version>1</version>
    <dependencies>$(cat $T/$set.xml)</dependencies></project>" > $T/$set.pom
  mvn -q -B -Dstyle.color=never -f $T/$set.pom dependency:copy-dependencies -DoutputDirectory=lib-$set
done
for set in MAIN TEST; do
  cls=$T/$(echo $set | tr A-Z a-z)
  for f in $T/lib-$set/*; do
    if [ "${f##*.}" = jar ]; then unzip -qo $f -d $cls; continue; fi
    x=$T/x/$(basename $f .aar) && unzip -qo $f -d $x
    for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $cls; done
    [ $set = MAIN ] || continue
    [ -d $x/res ] && RES="$RES -S $x/res"
    [ -s $x/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)"
  done
done
# aapt v1 takes neither the short <id name=...> nor android:lStar (API 31)
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/name="android:lStar"/name="android_lStar" format="float"/' $T/x/*/res/values/values.xml
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $RES --auto-add-overlay --extra-packages ${PKGS#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.apk
javac -nowarn -d $T/main $(find $T/gen -name R.java)
(cd $T/main && jar cf ../main.jar .) && (cd $T/test && jar cf ../test.jar .)
