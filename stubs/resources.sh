#!/usr/bin/env bash
# Makes the resources that ScLangLibrary unpacks, in the classes folder $1: the stand-in
# libsclang-interop.so under the folders named by the OS name $2 (lower-cased) and arch $3,
# and Debian's class library, each with its contents.txt.
set -e
dir=$1/seldelor/sclang
native=$dir/${2,,}/$3
mkdir -p "$native"
gcc -shared -fPIC -O2 -Wall -o "$native/libsclang-interop.so" "$(dirname "$0")/sclang-interop.c"
echo libsclang-interop.so > "$native/contents.txt"
rm -rf "$dir/SCClassLibrary"
cp -r /usr/share/SuperCollider/SCClassLibrary "$dir/SCClassLibrary"
cd "$dir" && find ./SCClassLibrary -type f > contents.txt
