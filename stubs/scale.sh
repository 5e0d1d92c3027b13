#!/usr/bin/env bash
# Stand-in for the weight scale, for trying and testing on a machine without one; not part of the
# program. start.sh runs it behind socat, which links a pseudo-terminal at /dev/ttyUSB0 to it.
# Each line "P" read is answered with one frame: STX, the weight SCALE_WEIGHT (a sign and digits,
# +003766 by default), two trailing bytes, ETX.
while read -r line; do
  [[ $line == P* ]] && printf '\002%skg\003' "${SCALE_WEIGHT:-+003766}"
done
