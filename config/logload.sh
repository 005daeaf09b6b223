#!/bin/sh
# Load script of ECommLogFileProcessor: $1 = table (lower case), $2 = file with its rows, one a line.
# Counts the rows; a real script would load them into table $1 (see src/main/resources/ecomm-logging.sql).
echo "Number of rows committed = $(wc -l < "$2")"
