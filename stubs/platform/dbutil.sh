#!/bin/sh
# Stand-in for the appliance's database utility dbutil.sh: the alert service's schema has one
# version and scripts/start-db.sh applies it, so backup and update have nothing to do.
case "$1" in
    version) echo 1 ;;
    backup) echo "backup: nothing to do on this machine" ;;
    update) echo "update: the schema is up to date" ;;
    *) echo "usage: dbutil.sh version|backup|update" >&2; exit 2 ;;
esac
