#!/bin/bash
# Installs the stand-ins of the appliance's platform scripts (stubs/platform) at the paths that
# com.pelvemex.platform.Platform runs them from, and Debian's sudo and rsync, which Platform
# calls too, when they are missing. Run it as root.
set -e
cd "$(dirname "$0")/platform"
if ! [ -x /usr/bin/sudo ] || ! [ -x /usr/bin/rsync ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q sudo rsync
fi
install -D -m 755 -t /opt/pelvemex/platform getHostname.tcl moveFile.tcl isHaEnabled.py \
    getHardwareModel.py reloadRsyslog.py
install -D -m 755 -t /opt/pelvemex/platform/dbutil dbutil.sh
install -D -m 755 -t /usr/pelvemex/bin HAMonCmd
install -D -m 755 -t /usr/local/pelvemex/bin get_ctrlid product-serial chassis-serial sysvers
echo "Platform stand-ins installed"
