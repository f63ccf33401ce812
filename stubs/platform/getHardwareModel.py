#!/usr/bin/python3
# Stand-in for the appliance's platform script getHardwareModel.py: prints this machine's
# architecture as its model.
import platform
print(platform.machine())
