#!/usr/bin/env bash
# Maven 의 generate-sources 단계에서 실행: AAR 풀기, aapt 로 R.java·리소스 패키지 만들기,
# lame_jni 빌드, Robolectric 이 읽을 test_config.properties 쓰기.
set -euo pipefail
T=target
STAMP=$T/prepare.stamp
# 입력이 바뀌지 않았으면 건너뛴다
if [ -f "$STAMP" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml src/main/c -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; RGEN=$T/r-gen
rm -rf "$X" "$RGEN"; mkdir -p "$X" "$RGEN" $T/classes $T/test-classes $T/native

resdirs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n
  unzip -q -o "$a" -d "$d"
  # 테스트 전용 AAR(androidx.test)은 테스트 클래스패스로
  case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 이 못 읽는 두 가지: <id name="x"/> 와 API 29 에 없는 android:lStar
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    resdirs+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$FW" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -J "$RGEN" -F $T/app.ap_

# android:lStar 를 빼면서 사라진 필드를 ColorStateListItem_lStar 의 인덱스로 되살린다
for r in $(find "$RGEN" -name R.java); do
  sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find "$RGEN" -name '*.java')

# LAME JNI 래퍼 (호스트용 공유 라이브러리, java.library.path 로 읽힌다)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/lame_jni.c -lmp3lame -o $T/native/liblame_jni.so

# Robolectric 이 매니페스트와 리소스 패키지를 찾는 곳
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=kr.dordator.onaircaster
EOF
touch "$STAMP"
