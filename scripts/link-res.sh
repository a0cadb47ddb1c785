#!/bin/bash
# Called by the pom at generate-sources: links src/main/res with every extracted AAR's res (not androidx's,
# whose attrs clash with support-compat 28) into target/resources.ap_ and writes one R per package.
# The AARs' assets and src/main/assets are merged in target/assets.
set -e
cd "$(dirname "$0")/.."
rm -rf target/assets && mkdir -p src/main/assets target/assets
S=""; P="no.melnebex.mellorautils"
for d in target/aarx/*; do
  case $(basename $d) in androidx.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S="$S -S $d/res"; fi
  if [ -d $d/assets ]; then cp -r $d/assets/. target/assets/; fi
  if [ -s $d/R.txt ]; then P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"; fi
done
cp -r src/main/assets/. target/assets/
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages $P -F target/resources.ap_
