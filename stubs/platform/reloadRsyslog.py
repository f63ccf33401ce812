#!/usr/bin/python3
# Stand-in for the appliance's platform script reloadRsyslog.py: this machine runs no rsyslog
# of the appliance, so there is nothing to reload.
