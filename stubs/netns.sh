#!/bin/bash
# Stand-in for the local network: runs a command inside a private network namespace made for it
# (loopback, one veth pair, the address 10.231.67.1 and a multicast route on that pair), then removes
# the namespace. The app joins its multicast group on the first non-loopback IPv4 interface, so it and
# every test that starts it run here and never on this machine's own interfaces. Nothing in it reaches
# a package registry: fetch dependencies before. Needs root and iproute2.
set -euo pipefail
ns=projectloader-$$
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip -n "$ns" link set lo up
ip -n "$ns" link add veth0 type veth peer name veth1
ip -n "$ns" addr add 10.231.67.1/24 dev veth0
ip -n "$ns" link set veth0 up
ip -n "$ns" link set veth1 up
ip -n "$ns" route add 224.0.0.0/4 dev veth0
ip netns exec "$ns" "$@"
