#!/usr/bin/env bash
# Starts one phone, MicroEmulator with the app, from the JAD:
#   ./phone.sh NAME NUMBER [--headless] [MicroEmulator options]
# NAME keeps the phone's own folders (record stores, file system, contacts) under phones/NAME;
# NUMBER is its phone number on the SMS/MMS network stand-in that the phones on this machine share
# (phones/network). Build first: mvn package
set -euo pipefail
cd "$(dirname "$0")"
name=$1 number=$2
shift 2
home="$PWD/phones/$name"
mkdir -p "$home/.microemulator/filesystem/c/mobile/picture"
main=org.microemu.app.Main
if [ "${1:-}" = --headless ]; then main=org.microemu.app.Headless; shift; fi
lib=target/phone-lib
exec java -Duser.home="$home" -Duser.language=en -Dphone.number="$number" \
  -Dphone.network="${PHONE_NETWORK:-$PWD/phones/network}" -Dbluecove.stack=emulator \
  -cp "target/mybuddy-stubs.jar:$lib/microemulator.jar:$lib/microemu-jsr-75.jar:$lib/bluecove.jar:$lib/bluecove-emu.jar" \
  $main --impl org.microemu.cldc.file.FileSystem --device phone/device.xml --rms file "$@" target/mybuddy.jad
