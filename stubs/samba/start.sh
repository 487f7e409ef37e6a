#!/usr/bin/env bash
# Starts Debian's samba (package "samba", installed by .ci/run) as root on 127.0.0.1:445 with
# stubs/samba/smb.conf: share "stocktake", user "stocktake", password "stocktake-pw".
# Does nothing when the port already answers; returns once it does.
set -euo pipefail
conf="$(cd "$(dirname "$0")" && pwd)/smb.conf"
answers() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
answers && exit 0
mkdir -p /tmp/stocktake-samba /tmp/stocktake-share
id stocktake >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin stocktake
chown stocktake /tmp/stocktake-share
printf 'stocktake-pw\nstocktake-pw\n' | smbpasswd -c "$conf" -a -s stocktake >/dev/null
smbd -D -s "$conf"
for _ in $(seq 50); do answers && exit 0; sleep 0.2; done
echo "smbd did not answer on 127.0.0.1:445; see /tmp/stocktake-samba/smbd.log" >&2
exit 1
