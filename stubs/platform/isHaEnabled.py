#!/usr/bin/python3
# Stand-in for the appliance's platform script isHaEnabled.py: this machine is a single node
# with no HA peer.
print("false")
