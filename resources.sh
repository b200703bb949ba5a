#!/usr/bin/env bash
# Run by the Maven build in target/: unpacks each AAR that copy-dependencies put in aar/ (its classes
# into classes/, its resources beside it), compiles the app's resources with the AARs' into
# resources.ap_ with aapt, and compiles the R of the app and of every AAR package into classes/.
# $1: the framework-res.apk that aapt builds against.
set -e
app=$(dirname "$0")/src/main
mkdir -p classes gen
res=()
pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's shorthand <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$1" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
