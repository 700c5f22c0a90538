#!/bin/bash
# Makes R for the app and for every library package that has resources (final ids), and the
# resource file that Robolectric loads, with Debian's aapt. First unpacks each AAR that Maven copied:
# its classes.jar and libs/*.jar go into the classes folder, which is on the compile and test class path.
# Usage: src/build/aapt.sh <build dir> <classes dir>
set -e
out=$1
classes=$(realpath -m "$2")
mkdir -p "$classes"
for f in "$out"/aar-files/*.aar; do
	d=$(realpath -m "$out/aars/$(basename "$f" .aar)")
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		f=$(realpath "$f")
		(cd "$d" && jar xf "$f")
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			if [ -f "$j" ]; then (cd "$classes" && jar xf "$j" && rm -rf META-INF); fi
		done
	fi
done
res=()
pkgs=()
# The old support libraries are there for their classes only: their resources clash with androidx's.
for d in "$out"/aars/*/; do
	if [[ "$d" != */com.android.support.* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" --extra-packages "$extra" \
	-F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$out/resources.ap_")
android_custom_package=com.syrefen.dentaltown
PROPS
