#!/bin/sh
# Readies the Python tree: a virtual environment in ./venv with the packages of requirements.txt.
# The analyzer runs this from the tree's folder; the scripts need the standard library only.
cd "$(dirname "$0")"
[ -d venv ] || python3 -m venv venv
. ./venv/bin/activate
if grep -q '^[^#]' requirements.txt; then python -m pip install -r requirements.txt; fi
