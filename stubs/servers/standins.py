#!/usr/bin/env python3
# Stand-ins for the outside servers and devices the app reaches, all on this machine only
# (127.0.0.1), in one process (Python 3 standard library only):
#   HTTPS 443, by Host name: backup.example (backup_server.py), pos-server.example (mail_relay.py),
#     updates.example (update_server.py), api.telegram.org (telegram_api.py),
#     clients5.google.com, translate.googleapis.com and geo.example (plain_services.py);
#   HTTP 80: an IP camera and a Hikvision attendance terminal (camera_terminal.py);
#   TCP 9100: an ESC/POS network printer (escpos_printer.py);
#   TCP 4370: a ZKTeco attendance terminal (zkteco_terminal.py).
# Each keeps what it is sent under the folder given with --dir (default target/standins). The app
# reaches the fixed host names through a hosts file and trusts the stand-ins' certificate through
# a trust store, both made by tools/standins.sh, which also starts and stops this program.
#
#   standins.py serve --cert C --key K         run them all (until SIGTERM)
#   standins.py tg-bot NAME                    make a Telegram bot, print its token
#   standins.py tg-message TOKEN CHAT NAME TEXT  a person writes to that bot
#   standins.py punch hikvision|zkteco ID      a person punches at that terminal
import argparse
import datetime
import json
import os
import signal
import ssl
import sys
import threading

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from backup_server import BackupServer  # noqa: E402
from camera_terminal import CameraAndTerminal, hikvision_punch  # noqa: E402
from common import Server  # noqa: E402
from escpos_printer import Printer  # noqa: E402
from mail_relay import MailRelay  # noqa: E402
from plain_services import GeoLookup, TranslateDict, TranslateGtx  # noqa: E402
from telegram_api import TelegramApi, make_bot, user_writes  # noqa: E402
from update_server import UpdateServer  # noqa: E402
from zkteco_terminal import ZkTerminal, zkteco_punch  # noqa: E402

IP = "127.0.0.1"
HOSTS = ["backup.example", "pos-server.example", "updates.example", "api.telegram.org",
         "clients5.google.com", "translate.googleapis.com", "geo.example"]
DEFAULT_CONFIG = {
    "camera": {"user": "admin", "password": "cam12345", "auth": "digest"},
    "hikvision": {"user": "admin", "password": "term12345"},
    "zkteco": {"commKey": 1234, "userRecordSize": 72},
    "printers": [IP],
}
HERE = os.path.dirname(os.path.abspath(__file__))


def load_config(root):
    """config.json in the stand-ins' folder, written with the defaults the first time."""
    path = os.path.join(root, "config.json")
    if not os.path.exists(path):
        with open(path, "w") as f:
            json.dump(DEFAULT_CONFIG, f, indent=1)
    with open(path) as f:
        config = json.load(f)
    for k, v in DEFAULT_CONFIG.items():
        config.setdefault(k, v)
    return config


def serve(args):
    root = args.dir
    config = load_config(root)
    log = open(os.path.join(root, "requests.log"), "a")

    sites = {"backup.example": BackupServer(root), "pos-server.example": MailRelay(root),
             "updates.example": UpdateServer(root), "api.telegram.org": TelegramApi(root),
             "clients5.google.com": TranslateDict(), "translate.googleapis.com": TranslateGtx(),
             "geo.example": GeoLookup()}
    https = Server((IP, 443), lambda h: sites.get((h.headers.get("Host") or "").split(":")[0].lower()), log)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(args.cert, args.key)
    # The TLS handshake runs in each request's own thread, not in the accepting one.
    https.socket = tls.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)

    devices = CameraAndTerminal(root, config)
    http = Server((IP, 80), lambda h: devices, log)
    servers = [https, http, ZkTerminal(IP, 4370, root, config["zkteco"])]
    servers += [Printer(ip, 9100, root) for ip in config["printers"]]

    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    with open(os.path.join(root, "standins.ready"), "w") as f:
        f.write("%d\n" % os.getpid())
    print("stand-ins up on %s: https 443 (%s), http 80 (camera, Hikvision terminal), tcp 9100 (printer %s), "
          "tcp 4370 (ZKTeco terminal); data in %s" % (IP, ", ".join(HOSTS), ", ".join(config["printers"]), root),
          flush=True)
    stop.wait()
    for s in servers:
        s.shutdown()
        s.server_close()
    try:
        os.remove(os.path.join(root, "standins.ready"))
    except FileNotFoundError:
        pass


def when(text):
    if not text:
        return None
    return datetime.datetime.fromisoformat(text).timestamp()


def main():
    p = argparse.ArgumentParser(description="Stand-ins for the app's outside servers and devices (loopback only).")
    p.add_argument("--dir", default=os.environ.get("STANDINS_DIR") or os.path.join(HERE, "..", "..", "target", "standins"),
                   help="folder of the stand-ins' data (default: target/standins)")
    sub = p.add_subparsers(dest="cmd", required=True)
    s = sub.add_parser("serve", help="run every stand-in until stopped")
    s.add_argument("--cert", required=True)
    s.add_argument("--key", required=True)
    b = sub.add_parser("tg-bot", help="make a Telegram bot and print its token")
    b.add_argument("name")
    m = sub.add_parser("tg-message", help="a person writes to a Telegram bot")
    m.add_argument("token")
    m.add_argument("chat_id", type=int)
    m.add_argument("first_name")
    m.add_argument("text")
    m.add_argument("--last-name", default="")
    m.add_argument("--username", default="")
    u = sub.add_parser("punch", help="a person punches at an attendance terminal")
    u.add_argument("terminal", choices=["hikvision", "zkteco"])
    u.add_argument("id", help="employee number (Hikvision) or user id (ZKTeco)")
    u.add_argument("--status", help="Hikvision: checkIn, checkOut, breakOut, breakIn, overtimeIn, overtimeOut; "
                                    "ZKTeco: 0..5 (same order)")
    u.add_argument("--mode", help="Hikvision verify mode (fingerPrint, face, card); ZKTeco verify code (1, 15, 3, 0)")
    u.add_argument("--time", help="local time, YYYY-MM-DDTHH:MM:SS (default: now)")
    args = p.parse_args()
    args.dir = os.path.abspath(args.dir)
    os.makedirs(args.dir, exist_ok=True)

    if args.cmd == "serve":
        serve(args)
    elif args.cmd == "tg-bot":
        print(make_bot(args.dir, args.name))
    elif args.cmd == "tg-message":
        user_writes(args.dir, args.token, args.chat_id, args.first_name, args.text, args.last_name, args.username)
    elif args.cmd == "punch" and args.terminal == "hikvision":
        hikvision_punch(args.dir, args.id, args.status or "checkIn", args.mode or "fingerPrint", when(args.time))
    else:
        zkteco_punch(args.dir, args.id, int(args.status or 0), int(args.mode or 1), when(args.time))


if __name__ == "__main__":
    main()
