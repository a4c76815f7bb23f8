# Stand-in for a ZKTeco attendance terminal on TCP port 4370, answering the binary protocol that
# ZkTecoClient speaks: frames 50 50 82 7D + length + (command, checksum, session, reply id, data).
# It checks each frame's checksum (computed, as the protocol's clients do, over the header with
# the reply id before its increment), asks for the Comm Key when one is set (config.json
# "zkteco": {"commKey": N}; 0 = none), and answers CMD_CONNECT, CMD_AUTH, CMD_EXIT,
# CMD_ENABLEDEVICE / DISABLEDEVICE, CMD_REFRESHDATA, CMD_FREE_SIZES (user and record counts),
# CMD_USER_WRQ (a user record of the size the firmware takes: "userRecordSize" 72 or 28) and the
# buffered read of the attendance log (CMD_PREPARE_BUFFER, CMD_READ_BUFFER with PREPARE_DATA /
# DATA / ACK_OK, CMD_FREE_DATA), 40-byte records with the packed local time. It holds its users
# and punches in <dir>/terminals/zkteco.json; a person punches with
#   python3 stubs/servers/standins.py punch zkteco USER_ID [--status 0..5] [--verify 1] [--time ISO]
import os
import secrets
import socket
import socketserver
import struct
import time

from common import JsonState

CMD_CONNECT, CMD_EXIT, CMD_ENABLEDEVICE, CMD_DISABLEDEVICE = 1000, 1001, 1002, 1003
CMD_AUTH, CMD_FREE_SIZES, CMD_REFRESHDATA, CMD_USER_WRQ = 1102, 50, 1013, 8
CMD_PREPARE_DATA, CMD_DATA, CMD_FREE_DATA, CMD_PREPARE_BUFFER, CMD_READ_BUFFER = 1500, 1501, 1502, 1503, 1504
CMD_ATTLOG_RRQ = 13
ACK_OK, ACK_ERROR, ACK_UNAUTH, ACK_UNKNOWN = 2000, 2001, 2005, 0xFFFF
USHRT_MAX = 0xFFFF
HEAD = b"\x50\x50\x82\x7d"


def zk_state(root):
    return JsonState(os.path.join(root, "terminals", "zkteco.json"), {"users": {}, "punches": []})


def zkteco_punch(root, user_id, status=0, verify=1, when=None):
    """A person punches at the terminal; only a user the terminal holds can."""
    with zk_state(root).edit() as s:
        if not any(u["user_id"] == str(user_id) for u in s["users"].values()):
            raise SystemExit("user %s is not on the ZKTeco terminal" % user_id)
        t = time.localtime(when if when is not None else time.time())
        s["punches"].append({"user_id": str(user_id), "time": time.strftime("%Y-%m-%d %H:%M:%S", t),
                             "status": int(status), "verify": int(verify)})


def checksum(payload):
    s = 0
    for i in range(0, len(payload) - 1, 2):
        s += payload[i] | (payload[i + 1] << 8)
        if s > USHRT_MAX:
            s -= USHRT_MAX
    if len(payload) % 2:
        s += payload[-1]
    while s > USHRT_MAX:
        s -= USHRT_MAX
    s = ~s
    while s < 0:
        s += USHRT_MAX
    return s


def comm_key(key, session, ticks):
    k = 0
    for i in range(32):
        k = (k << 1) | (1 if key & (1 << i) else 0)
    k = (k + session) & 0xFFFFFFFF
    b = struct.pack("<I", k)
    b = bytes([b[0] ^ ord("Z"), b[1] ^ ord("K"), b[2] ^ ord("S"), b[3] ^ ord("O")])
    b = b[2:4] + b[0:2]
    t = ticks & 0xFF
    return bytes([b[0] ^ t, b[1] ^ t, t, b[3] ^ t])


def encode_time(t):
    """The terminal's packed time of a local 'YYYY-MM-DD HH:MM:SS'."""
    tm = time.strptime(t, "%Y-%m-%d %H:%M:%S")
    return (((tm.tm_year % 100) * 12 * 31 + (tm.tm_mon - 1) * 31 + tm.tm_mday - 1) * 86400
            + (tm.tm_hour * 60 + tm.tm_min) * 60 + tm.tm_sec)


def _text(raw):
    return raw.split(b"\x00", 1)[0].decode("utf-8", "replace")


class ZkTerminal(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, ip, port, root, config):
        self.state = zk_state(root)
        self.key = int(config.get("commKey", 0))
        self.user_size = int(config.get("userRecordSize", 72))
        super().__init__((ip, port), ZkSession)


class ZkSession(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.settimeout(60)
        self.session = 0
        self.authed = False
        self.buffer = b""
        try:
            while True:
                frame = self.read_frame()
                if frame is None:
                    return
                cmd, reply_id, data, good = frame
                if not good:
                    self.reply(ACK_ERROR, reply_id)
                    continue
                if self.answer(cmd, reply_id, data) is False:
                    return
        except (socket.timeout, ConnectionError):
            return

    def read_exact(self, n):
        out = b""
        while len(out) < n:
            chunk = self.request.recv(n - len(out))
            if not chunk:
                return None
            out += chunk
        return out

    def read_frame(self):
        head = self.read_exact(8)
        if head is None or head[:4] != HEAD:
            return None
        size = struct.unpack("<I", head[4:])[0]
        if size < 8 or size > 1_000_000:
            return None
        body = self.read_exact(size)
        if body is None:
            return None
        cmd, cks, session, reply_id = struct.unpack("<4H", body[:8])
        before = (reply_id - 1) % USHRT_MAX
        good = checksum(struct.pack("<4H", cmd, 0, session, before) + body[8:]) == cks
        return cmd, reply_id, body[8:], good

    def reply(self, cmd, reply_id, data=b""):
        cks = checksum(struct.pack("<4H", cmd, 0, self.session, reply_id) + data)
        body = struct.pack("<4H", cmd, cks, self.session, reply_id) + data
        self.request.sendall(HEAD + struct.pack("<I", len(body)) + body)

    def answer(self, cmd, rid, data):
        srv = self.server
        if cmd == CMD_CONNECT:
            self.session = secrets.randbelow(0xFFF0) + 1
            self.authed = srv.key == 0
            return self.reply(ACK_OK if self.authed else ACK_UNAUTH, rid)
        if cmd == CMD_AUTH:
            self.authed = len(data) == 4 and data == comm_key(srv.key, self.session, data[2])
            return self.reply(ACK_OK if self.authed else ACK_UNAUTH, rid)
        if cmd == CMD_EXIT:
            self.reply(ACK_OK, rid)
            return False
        if not self.authed:
            return self.reply(ACK_UNAUTH, rid)
        if cmd in (CMD_ENABLEDEVICE, CMD_DISABLEDEVICE, CMD_REFRESHDATA):
            return self.reply(ACK_OK, rid)
        if cmd == CMD_FREE_SIZES:
            s = srv.state.read()
            fields = [0] * 20
            fields[4], fields[8] = len(s["users"]), len(s["punches"])
            fields[14], fields[15], fields[16] = 3000, 3000, 100000  # fingerprint, user, record capacity
            fields[17], fields[18], fields[19] = 3000, 3000 - len(s["users"]), 100000 - len(s["punches"])
            return self.reply(ACK_OK, rid, struct.pack("<20i", *fields) + struct.pack("<3i", 0, 0, 0))
        if cmd == CMD_USER_WRQ:
            return self.reply(ACK_OK if self.write_user(data) else ACK_ERROR, rid)
        if cmd == CMD_PREPARE_BUFFER:
            if len(data) < 3 or struct.unpack("<H", data[1:3])[0] != CMD_ATTLOG_RRQ:
                return self.reply(ACK_ERROR, rid)
            self.buffer = self.attendance_log()
            return self.reply(ACK_OK, rid, b"\x00" + struct.pack("<I", len(self.buffer)))
        if cmd == CMD_READ_BUFFER:
            if len(data) < 8:
                return self.reply(ACK_ERROR, rid)
            start, size = struct.unpack("<ii", data[:8])
            chunk = self.buffer[start:start + size]
            self.reply(CMD_PREPARE_DATA, rid, struct.pack("<I", len(chunk)))
            self.reply(CMD_DATA, rid, chunk)
            return self.reply(ACK_OK, rid)
        if cmd == CMD_FREE_DATA:
            self.buffer = b""
            return self.reply(ACK_OK, rid)
        return self.reply(ACK_UNKNOWN, rid)

    def write_user(self, data):
        srv = self.server
        if len(data) != srv.user_size:
            return False
        if len(data) == 72:
            uid, privilege, password, name, card, group, user_id = struct.unpack("<HB8s24sIx7sx24s", data)
            group = _text(group)
        else:
            uid, privilege, password, name, card, group, _tz, user_id = struct.unpack("<HB5s8sIxBhI", data)
            user_id = str(user_id).encode()
        if uid == 0:
            return False
        with srv.state.edit() as s:
            s["users"][str(uid)] = {"uid": uid, "user_id": _text(user_id) or str(uid), "name": _text(name),
                                    "privilege": privilege, "password": _text(password), "card": card,
                                    "group": str(group)}
        return True

    def attendance_log(self):
        s = self.server.state.read()
        uids = {u["user_id"]: u["uid"] for u in s["users"].values()}
        records = b"".join(
            struct.pack("<H24sBIB8s", uids.get(p["user_id"], 0), p["user_id"].encode()[:23], p["verify"],
                        encode_time(p["time"]), p["status"], b"")
            for p in s["punches"])
        return struct.pack("<I", len(records)) + records
