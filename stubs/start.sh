#!/usr/bin/env bash
# Starts, as root, the stand-ins for what this machine lacks; it can be run again without harm.
# - a desktop: Xvfb on :99 with trayer as its system tray, a session bus at
#   unix:path=/tmp/stubs-dbus with gvfs, and a browser that only writes each URL it is asked to
#   open to /tmp/stubs-browser.log;
# - printers: CUPS with two cups-pdf queues, PDF (the default) and Archive, writing each job as a
#   PDF file in /var/spool/cups-pdf/out;
# - the ERP server's report endpoint: ErpServer.java on http://localhost:8090/erp/;
# - a weight scale: scale.sh on a pseudo-terminal at /dev/ttyUSB0 (SCALE_WEIGHT, default +003766).
# Their output goes to /tmp/stubs-*.log.
set -eu
cd "$(dirname "$0")"
missing=$(for p in xvfb libgtk-3-0 trayer dbus-daemon gvfs-backends cups cups-bsd printer-driver-cups-pdf socat; do
  dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing >/dev/null
fi

# Waits up to 20 s for a condition.
wait_for() {
  for _ in $(seq 100); do eval "$1" && return; sleep 0.2; done
  echo "stubs: $2 did not start" >&2
  exit 1
}

# Starts a command in its own session unless a process whose command line begins with it runs;
# a file that a stopped one left behind is removed first.
start() {
  local leftover=$1; shift
  pgrep -f "^$*" >/dev/null && return
  rm -f $leftover
  setsid -f "$@" >"/tmp/stubs-$(basename "$1").log" 2>&1
}

export DISPLAY=:99
start "/tmp/.X11-unix/X99 /tmp/.X99-lock" Xvfb :99 -screen 0 1280x800x24
wait_for "[ -e /tmp/.X11-unix/X99 ]" Xvfb
start "" trayer --edge top --align right --widthtype pixel --width 96
start /tmp/stubs-dbus dbus-daemon --session --address=unix:path=/tmp/stubs-dbus --nofork
mkdir -p /usr/local/share/applications
cat >/usr/local/share/applications/stubs-browser.desktop <<'END'
[Desktop Entry]
Type=Application
Name=Browser stand-in
Exec=sh -c 'echo "$0" >> /tmp/stubs-browser.log' %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;
END
printf '[Default Applications]\nx-scheme-handler/http=stubs-browser.desktop\nx-scheme-handler/https=stubs-browser.desktop\n' \
  >/usr/local/share/applications/mimeapps.list

sed -i 's#^Out .*#Out /var/spool/cups-pdf/out#' /etc/cups/cups-pdf.conf
pgrep -x cupsd >/dev/null || cupsd
wait_for 'lpstat -r | grep -q "is running"' CUPS
for queue in PDF Archive; do
  lpstat -p $queue >/dev/null 2>&1 || lpadmin -p $queue -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
done
lpadmin -d PDF

start "" java ErpServer.java 8090
start /dev/ttyUSB0 socat PTY,link=/dev/ttyUSB0,raw,echo=0 EXEC:./scale.sh
wait_for "(exec 3<>/dev/tcp/localhost/8090) 2>/dev/null" "the ERP server stand-in"
wait_for "[ -e /dev/ttyUSB0 ]" "the scale stand-in"
