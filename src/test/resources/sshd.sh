#!/bin/sh
# Runs a throw-away sshd for OpenSSHServiceTest: sshd.sh PORT DIR USER PASSWORD (as root, 127.0.0.1 only).
set -e
port=$1 dir=$2 user=$3 pass=$4
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/sh "$user"
echo "$user:$pass" | chpasswd
mkdir -p /run/sshd "$dir"
[ -f "$dir/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
cat > "$dir/sshd_config" <<CFG
ListenAddress 127.0.0.1
Port $port
HostKey $dir/host_key
PidFile $dir/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AllowTcpForwarding yes
AllowUsers $user
CFG
exec /usr/sbin/sshd -D -e -f "$dir/sshd_config"
