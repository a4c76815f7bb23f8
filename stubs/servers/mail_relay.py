# Stand-in for the mail relay (https://pos-server.example/rpos-api/) that ServerMail posts to:
# order-photo.php (a message with pictures) and send-files.php (a message with files), both one
# JSON body with Base64 attachments. Instead of sending mail it keeps each accepted message in
# <dir>/outbox/<n>-<time>/: message.eml (the whole MIME message as it would go out) beside each
# attachment as its own file. Any non-empty token is taken (the real relay checks a Firebase ID
# token, which cannot be had here).
import base64
import binascii
import itertools
import os
import re
import threading
import time
from email.message import EmailMessage
from email.utils import formatdate

from common import safe_name

ADDRESS = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
PAGES = {"order-photo.php": "images", "send-files.php": "files"}


class MailRelay:
    def __init__(self, root):
        self.outbox = os.path.join(root, "outbox")
        os.makedirs(self.outbox, exist_ok=True)
        self.lock = threading.Lock()
        held = [int(n.split("-", 1)[0]) for n in os.listdir(self.outbox) if n.split("-", 1)[0].isdigit()]
        self.counter = itertools.count(max(held, default=0) + 1)

    def handle(self, h):
        page = h.req_path.rsplit("/", 1)[-1]
        if h.command != "POST" or not h.req_path.startswith("/rpos-api/") or page not in PAGES:
            return h.send_json(404, {"ok": False, "error": "Not found"})
        req = h.body_json()
        if req is None:
            return h.send_json(400, {"ok": False, "error": "Bad request"})
        if not str(req.get("token") or "").strip():
            return h.send_json(401, {"ok": False, "error": "Not signed in"})
        to = [str(a).strip() for a in (req.get("to") or []) if str(a).strip()]
        if not to:
            return h.send_json(400, {"ok": False, "error": "No recipient"})
        bad = [a for a in to if not ADDRESS.match(a)]
        if bad:
            return h.send_json(400, {"ok": False, "error": "Not an e-mail address: " + ", ".join(bad)})
        attachments = []
        for a in req.get(PAGES[page]) or []:
            try:
                data = base64.b64decode(str(a.get("data") or ""), validate=False)
            except (binascii.Error, ValueError, AttributeError):
                return h.send_json(400, {"ok": False, "error": "Bad attachment data"})
            attachments.append((str(a.get("name") or "attachment"), data))

        msg = EmailMessage()
        msg["From"] = "%s <%s@pos-server.example>" % (req.get("device") or "pos", safe_name(str(req.get("store") or "store")))
        msg["To"] = ", ".join(to)
        msg["Subject"] = str(req.get("subject") or "")
        msg["Date"] = formatdate(localtime=True)
        msg.set_content(str(req.get("text") or ""))
        for name, data in attachments:
            kind = "image/jpeg" if page == "order-photo.php" else (
                "application/pdf" if name.lower().endswith(".pdf") else "application/octet-stream")
            main, sub = kind.split("/")
            msg.add_attachment(data, maintype=main, subtype=sub, filename=name)

        with self.lock:
            folder = os.path.join(self.outbox, "%04d-%s" % (next(self.counter), time.strftime("%Y%m%d-%H%M%S")))
            os.makedirs(folder)
        with open(os.path.join(folder, "message.eml"), "wb") as f:
            f.write(bytes(msg))
        used = {"message.eml"}
        for name, data in attachments:
            fname = safe_name(name, "attachment")
            while fname in used:
                fname = "_" + fname
            used.add(fname)
            with open(os.path.join(folder, fname), "wb") as f:
                f.write(data)
        h.send_json(200, {"ok": True, "id": os.path.basename(folder)})
