#!/bin/sh
# Compiles src/main/res with aapt into target/resources.ap_, pinning every resource to the number
# the committed R.java gives it (a public.xml made from R.java), and fails when aapt's own R
# differs from the committed one.
set -e
cd "$(dirname "$0")/.."
R=src/main/java/net/allenia/safewallet/st/R.java
rlines() { awk '/static final class/{c=$5} /static final int/{sub(/.*int /,""); sub(/;.*/,""); print c "." $0}' "$1" | sort; }
rm -rf target/res target/generated-r
mkdir -p target/generated-r
cp -r src/main/res target/res
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  rlines $R | sed 's/^\([^.]*\)\.\([^=]*\)=\(.*\)$/<public type="\1" name="\2" id="\3"\/>/'
  echo '</resources>'; } > target/res/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S target/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -m -J target/generated-r --custom-package net.allenia.safewallet.st
rlines $R > target/r-committed.txt
rlines target/generated-r/net/allenia/safewallet/st/R.java > target/r-aapt.txt
if ! diff target/r-committed.txt target/r-aapt.txt; then
  echo "aapt's R differs from $R (< committed, > aapt)" >&2
  exit 1
fi
