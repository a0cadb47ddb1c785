#!/bin/bash
# Called by the pom at generate-sources: links src/main/res with every extracted AAR's res (not androidx's,
# whose attrs clash with support-compat 28) into target/resources.ap_ and writes one R per package.
set -e
cd "$(dirname "$0")/.."
S=""; P="no.melnebex.mellorautils:com.lai.library:com.yanzhenjie.album"
for d in target/aarx/*; do
  case $(basename $d) in androidx.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"; fi
done
mkdir -p src/main/assets
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages $P -F target/resources.ap_
