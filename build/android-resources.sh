#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths, links the app's and
# the AARs' resources with aapt2 and tells Robolectric where they are. The committed R classes keep
# their ids: they become aapt2's stable ids, and the build fails if a linked id differs.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/res $t/generated-sources/r
mkdir -p $t/aar/x $t/res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack_classes() { # $1 = unzipped AAR, $2 = class folder
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

links=() packages=()
for aar in $t/aar/main/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" $t/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $t/res/"$name".zip
    links+=(-R $t/res/"$name".zip)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.fragment ] || packages+=("$package")
  fi
done
for aar in $t/aar/test/*.aar; do
  [ -e $t/aar/main/"$(basename "$aar")" ] && continue
  dir=$t/aar/x/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" $t/test-classes
done

aapt2 compile --dir src/main/res -o $t/res/app.zip
# Debian's framework-res is API 29, which lacks the "microphone" service type (API 30).
sed 's/"microphone|/"/' src/main/AndroidManifest.xml > $t/AndroidManifest-api29.xml

# "type name 0x7f..." for every id of the committed R classes, styleable arrays left out.
awk '/static final class/ { type = $5 }
     type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
       sub(/;/, "", $6); printf "%s %s 0x%08x\n", type, $4, $6 }' \
  src/main/java/it/brasario/app/R.java src/main/java/androidx/fragment/R.java | sort -u > $t/committed-ids.txt
awk '{ name = $2; if ($1 == "style") gsub(/_/, ".", name); print "it.brasario.app:" $1 "/" name " = " $3 }' \
  $t/committed-ids.txt > $t/stable-ids.txt

aapt2 link -I $framework --manifest $t/AndroidManifest-api29.xml --auto-add-overlay \
  "${links[@]}" -R $t/res/app.zip --stable-ids $t/stable-ids.txt \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols $t/R.txt -o $t/resources.ap_
rm -f $t/generated-sources/r/it/brasario/app/R.java $t/generated-sources/r/androidx/fragment/R.java

awk 'NR == FNR { id[$1 " " $2] = $3; next }
     ($2 " " $3) in id && id[$2 " " $3] != $4 { print "id changed: " $2 "/" $3 " " id[$2 " " $3] " -> " $4; bad = 1 }
     END { exit bad }' $t/committed-ids.txt $t/R.txt

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=it.brasario.app
EOF
