# Stand-in for the update server (https://updates.example/) that AppUpdate reads: it serves the
# files of the folder <dir>/updates/ as they are, version.json and the installer files it names
# (a "windows"/"android" URL there must be https://updates.example/<file> to pass AppUpdate's
# check). Put the files in that folder; an absent file is a 404.
import os
import urllib.parse


class UpdateServer:
    def __init__(self, root):
        self.folder = os.path.join(root, "updates")
        os.makedirs(self.folder, exist_ok=True)

    def handle(self, h):
        if h.command not in ("GET", "HEAD"):
            return h.send_bytes(405, b"", "text/plain")
        rel = urllib.parse.unquote(h.req_path).lstrip("/")
        path = os.path.realpath(os.path.join(self.folder, rel))
        if not path.startswith(os.path.realpath(self.folder) + os.sep) or not os.path.isfile(path):
            return h.send_bytes(404, b"Not found\n", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        ctype = "application/json" if path.endswith(".json") else "application/octet-stream"
        h.send_bytes(200, data, ctype, [("Cache-Control", "no-cache")])
