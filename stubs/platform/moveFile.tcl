#!/usr/bin/tclsh
# Stand-in for the appliance's platform script moveFile.tcl: moves the file given first to the
# path given second. A failure ends in Tcl's error message and stack trace on stderr.
file rename -force [lindex $argv 0] [lindex $argv 1]
