#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the androidx classes that target/aar holds on the class
# paths, with R classes made from their R.txt, packs the app's resources with aapt for Robolectric,
# and builds the native engine's stand-in (stubs/native) for java.library.path.
set -euo pipefail
cd "$(dirname "$0")"
t=target
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")

# $1: folder of AARs and jars under target/aar, $2: class folder. Each AAR's package and R.txt go
# to the list that the R classes are made from.
unpack() {
  mkdir -p "$2"
  for f in "$t/aar/$1"/*; do
    x="$t/x/$(basename "$f")"
    rm -rf "$x" && mkdir -p "$x"
    if [[ $f == *.aar ]]; then
      (cd "$x" && jar xf "$OLDPWD/$f" classes.jar R.txt AndroidManifest.xml)
      (cd "$2" && jar xf "$OLDPWD/$x/classes.jar")
      if [ -s "$x/R.txt" ]; then
        echo "dir=$t/r/$1/$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2) $x/R.txt" >> "$t/r/list"
      fi
    else
      (cd "$2" && jar xf "$OLDPWD/$f")
    fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

# The libraries' R.txt hold 0 for every id: each name of a type gets one id of its own, the same
# in every library, as an app's build would give it. Styleable indexes stay.
make_r() {
  awk '{ v = $4; for (i = 5; i <= NF; i++) v = v " " $i
         if ($1 == "int" && $2 != "styleable") { k = $2 "/" $3; if (!(k in id)) id[k] = sprintf("0x%08x", 2139095040 + n++); v = id[k] }
         body[dir, $2] = body[dir, $2] "    public static " $1 " " $3 "=" v ";\n"; dirs[dir] = 1 }
       END { for (k in body) { split(k, p, SUBSEP); classes[p[1]] = classes[p[1]] "  public static final class " p[2] " {\n" body[k] "  }\n" }
             for (d in dirs) { pkg = d; sub(/.*\//, "", pkg); f = d "/R.java"; system("mkdir -p " d)
               print "package " pkg ";\npublic final class R {\n" classes[d] "}" > f; close(f) } }' \
    $(cat "$t/r/list")
  find "$t/r/main" -name R.java | xargs javac -nowarn -d "$t/classes"
  find "$t/r/test" -name R.java | xargs javac -nowarn -d "$t/test-classes"
}

if [ ! "$t/x/stamp" -nt pom.xml ]; then
  rm -rf "$t/r" && mkdir -p "$t/r"
  unpack main "$t/classes"
  unpack test "$t/test-classes"
  make_r
  touch "$t/x/stamp"
fi

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"

mkdir -p "$t/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/motivicmidi.c \
  -o "$t/native/libmotivicmidi.so"
