#!/usr/bin/env bash
# Build step: writes values/public.xml and values/ids.xml into a copy of res/ so that aapt
# gives every resource that exists the number the hand-kept R.java gives it (the code has
# those numbers compiled in). Usage: public-xml.sh R.java res-copy-dir
set -e
R=$1 RES=$2
mkdir -p "$RES/values"
have=$(mktemp)
{
  for d in "$RES"/*/; do
    t=$(basename "$d"); t=${t%%-*}
    [ "$t" = values ] && continue
    for f in "$d"*; do [ -f "$f" ] && { n=$(basename "$f"); echo "$t ${n%%.*}"; }; done
  done
  cat "$RES"/values*/*.xml 2>/dev/null | tr '\n' ' ' |
    grep -oE '<(string|color|string-array|integer-array|array|integer|style|attr)[[:space:]][^>]*name="[^"]+"' |
    sed -E 's/^<(string-array|integer-array)/<array/; s/^<([a-z]+)[^>]*name="([^"]+)"/\1 \2/' | tr '.' '_'
} | sort -u > "$have"
awk -v res="$RES" -v havefile="$have" '
  BEGIN { while ((getline line < havefile) > 0) have[line] = 1 }
  /public static final class/ { type = $5; next }
  type != "styleable" && match($0, /public static final int [A-Za-z0-9_]+=0x[0-9a-f]+;/) {
    split(substr($0, RSTART + 24, RLENGTH - 25), kv, "=")
    if (type == "id") ids = ids "  <item type=\"id\" name=\"" kv[1] "\"/>\n"
    else if (!((type " " kv[1]) in have)) next
    pub = pub "  <public type=\"" type "\" name=\"" kv[1] "\" id=\"" kv[2] "\"/>\n"
  }
  END {
    printf "<resources>\n%s</resources>\n", pub > (res "/values/public.xml")
    printf "<resources>\n%s</resources>\n", ids > (res "/values/ids.xml")
  }' "$R"
rm -f "$have"
