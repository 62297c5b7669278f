#!/usr/bin/env bash
# Run by Maven at generate-sources, after copy-dependencies put the AARs in target/aar: puts their
# classes on the class path and builds the resource package (target/app.apk, R classes in
# target/gen) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
rm -rf $t/aar-x $t/gen $t/assets
mkdir -p $t/classes $t/gen $t/aar-x $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=(com.getcapacitor.android)
for aar in $t/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads neither <id name="..."/> nor API 31's android:lStar
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/gen -A $t/assets -F $t/app.apk
# the committed R classes are the ones compiled
rm -f $t/gen/melrovik/com/R.java $t/gen/androidx/coordinatorlayout/R.java $t/gen/androidx/recyclerview/R.java
# core's code still reads the index of the android:lStar attribute dropped above
sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar=\(.*\);/&\n\1android_lStar=\2;/' $t/gen/androidx/core/R.java
