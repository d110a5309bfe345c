#!/usr/bin/env bash
# Unpacks the AAR libraries (Maven puts none on a classpath), puts their classes beside the
# app's, and runs aapt over the app's and the libraries' resources to make R and the resource
# apk, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
unpack() # aar, folder whose classes it joins
{
	local dir="$target/aars/$(basename "$1" .aar)"
	[ -d "$dir" ] || unzip -q -o "$1" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
	if [ "$2" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
	return 0
}
IFS=: read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do unpack "$aar" "$target/classes"; done
IFS=: read -r -a test_aars < "$target/test-aars.txt" || true
for aar in "${test_aars[@]}"; do
	[[ " ${aars[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
	-S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=travel.year.one
PROPS
