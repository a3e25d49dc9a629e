#!/usr/bin/env bash
# Sets up the SSH host that stands for a dock's shell and for the remote stores: Debian's
# openssh-server on 127.0.0.1:22 with the user dbpdock, password dbpdock.
set -euo pipefail
if ! command -v sshd >/dev/null && [ ! -x /usr/sbin/sshd ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi
id dbpdock >/dev/null 2>&1 || useradd -m -s /bin/bash dbpdock
echo 'dbpdock:dbpdock' | chpasswd
mkdir -p /run/sshd /tmp/dbp/remote/files /tmp/dbp/remote/reports
chown -R dbpdock /tmp/dbp/remote
pgrep -x sshd >/dev/null || /usr/sbin/sshd
