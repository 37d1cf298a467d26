#!/usr/bin/env bash
# Makes input_image.txt (1797 lines of 64 pixels, 0 to 16) and target_text.txt (one line of the
# 1797 digits) from sklearn/datasets/data/digits.csv.gz in Debian's package python3-sklearn, whose
# lines hold an image's 64 values and then its digit. Does nothing when both files are there.
set -euo pipefail
cd "$(dirname "$0")"
[ -s input_image.txt ] && [ -s target_text.txt ] && exit 0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
(cd "$tmp" && apt-get download python3-sklearn >/dev/null)
dpkg-deb --fsys-tarfile "$tmp"/python3-sklearn_*.deb \
	| tar -xO ./usr/lib/python3/dist-packages/sklearn/datasets/data/digits.csv.gz \
	| gunzip > "$tmp/digits.csv"
cut -d, -f1-64 "$tmp/digits.csv" > input_image.txt
cut -d, -f65 "$tmp/digits.csv" | paste -sd, > target_text.txt
