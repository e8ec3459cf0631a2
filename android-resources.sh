#!/usr/bin/env bash
# Run by Maven in generate-sources (there is no Android SDK or Gradle here): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and links
# every resource with Debian's aapt into R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  if [ -d "$d/res" ]; then
    # aapt 1 knows only the long form of an id item.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# aapt 1 has no navigation resource type: the graph lives in res/xml and R.navigation names it.
sed -i 's/^public final class R {/&\n    public static final class navigation { public static final int install_nav_main = R.xml.install_nav_main; }/' \
  gen/io/weldaria/sdk_install/R.java
javac -nowarn -d classes $(find gen -name R.java)
