#!/bin/sh
# Archive script of ECommLogFileProcessor: $1 = archive .zip, $2 = input directory, $3 = log file.
# Adds the log file to the archive, or copies it next to it when zip is not installed.
zip -j -q "$1" "$2$3" 2>/dev/null || cp "$2$3" "$(dirname "$1")/"
