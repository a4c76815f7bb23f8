# Stand-in for a network ESC/POS receipt printer (raw TCP, port 9100) as PrinterUtils reaches it:
# whatever one connection sends, up to the moment the sender closes it (or stays quiet for 15 s),
# is one print job, kept as it came, byte for byte, in <dir>/printer/<ip>/jobs/<n>-<time>.bin.
# A connection that sends nothing (a reachability check) leaves no job.
import itertools
import os
import socket
import socketserver
import threading
import time


class Printer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, ip, port, root):
        self.jobs = os.path.join(root, "printer", ip, "jobs")
        os.makedirs(self.jobs, exist_ok=True)
        held = [int(n.split("-", 1)[0]) for n in os.listdir(self.jobs) if n.split("-", 1)[0].isdigit()]
        self.counter = itertools.count(max(held, default=0) + 1)
        self.lock = threading.Lock()
        super().__init__((ip, port), JobHandler)

    def keep(self, data):
        with self.lock:
            name = "%05d-%s.bin" % (next(self.counter), time.strftime("%Y%m%d-%H%M%S"))
        tmp = os.path.join(self.jobs, "." + name)
        with open(tmp, "wb") as f:
            f.write(data)
        os.replace(tmp, os.path.join(self.jobs, name))


class JobHandler(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.settimeout(15)
        data = bytearray()
        try:
            while True:
                chunk = self.request.recv(65536)
                if not chunk:
                    break
                data += chunk
        except (socket.timeout, ConnectionError):
            pass
        if data:
            self.server.keep(bytes(data))
