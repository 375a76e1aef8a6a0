#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied into target/aar is unpacked here: its classes.jar and libs/*.jar
# go into target/classes (androidx.test ones into target/test-classes), and Debian's aapt links
# its resources with src/main/res into R (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes target/generated-sources/r target/aar-unpacked
resources=()
packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar-unpacked/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [[ $name == androidx.test.* ]] && classes=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$classes"
  done
  [[ -d $dir/res ]] && resources+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} \
  -J target/generated-sources/r -F target/resources.ap_
