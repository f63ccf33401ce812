#!/usr/bin/tclsh
# Stand-in for the appliance's platform script getHostname.tcl: prints this machine's host name.
puts [info hostname]
