# Stand-in support code (not a stand-in itself): the state files, the HTTP request handler and
# the HTTP Digest check that the stand-ins in this folder share. Python 3 standard library only.
import fcntl
import hashlib
import http.server
import json
import os
import secrets
import threading
import time
import urllib.parse
from contextlib import contextmanager

_thread_lock = threading.RLock()


def now_ms():
    return int(time.time() * 1000)


class JsonState:
    """One JSON document on disk. Every read and edit holds a file lock, so the server threads and
    the command-line helpers (standins.py punch / tg-message) see each other's changes."""

    def __init__(self, path, default):
        self.path = path
        self.default = default
        os.makedirs(os.path.dirname(path), exist_ok=True)

    def _load(self):
        try:
            with open(self.path, encoding="utf-8") as f:
                return json.load(f)
        except FileNotFoundError:
            return json.loads(json.dumps(self.default))

    @contextmanager
    def _locked(self):
        with _thread_lock, open(self.path + ".lock", "a") as lock:
            fcntl.flock(lock, fcntl.LOCK_EX)
            try:
                yield
            finally:
                fcntl.flock(lock, fcntl.LOCK_UN)

    def read(self):
        with self._locked():
            return self._load()

    @contextmanager
    def edit(self):
        with self._locked():
            data = self._load()
            yield data
            tmp = self.path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(data, f, ensure_ascii=False, indent=1)
            os.replace(tmp, self.path)


def safe_name(text, fallback="file"):
    """A file name made of the safe characters of [text]."""
    name = "".join(c if c.isalnum() or c in "._-" else "_" for c in text).strip("._")
    return name[:80] or fallback


class Handler(http.server.BaseHTTPRequestHandler):
    """Reads the request once and hands it to the site the server (or the Host header) names.
    Every answer carries Content-Length, and the connection closes after it."""

    protocol_version = "HTTP/1.0"
    server_version = "standin"

    def log_message(self, fmt, *args):
        if getattr(self.server, "log", None):
            self.server.log.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), self.headers.get("Host", "-"), fmt % args))
            self.server.log.flush()

    def _handle(self):
        parsed = urllib.parse.urlsplit(self.path)
        self.req_path = parsed.path
        self.req_query = dict(urllib.parse.parse_qsl(parsed.query, keep_blank_values=True))
        length = int(self.headers.get("Content-Length") or 0)
        self.req_body = self.rfile.read(length) if length > 0 else b""
        site = self.server.route(self)
        if site is None:
            self.send_bytes(404, b"no such host here\n", "text/plain")
            return
        try:
            site.handle(self)
        except Exception as e:  # a stand-in fault shows as a 500 with its text
            import traceback
            traceback.print_exc()
            self.send_bytes(500, ("stand-in error: %s\n" % e).encode(), "text/plain")

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = _handle

    def send_bytes(self, code, body, ctype, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, code, obj, headers=()):
        self.send_bytes(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                        "application/json; charset=utf-8", headers)

    def body_json(self):
        try:
            obj = json.loads(self.req_body.decode("utf-8") or "null")
        except (ValueError, UnicodeDecodeError):
            return None
        return obj if isinstance(obj, dict) else None


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, addr, router, log=None):
        super().__init__(addr, Handler)
        self.route = router
        self.log = log


# ---- HTTP authentication as cameras and terminals do it ----------------------------------

def _md5(s):
    return hashlib.md5(s.encode("utf-8")).hexdigest()


def _auth_fields(header):
    """key=value pairs of a Digest Authorization header (quoted or bare values)."""
    out = {}
    rest = header.split(" ", 1)[1] if " " in header else ""
    i = 0
    while i < len(rest):
        while i < len(rest) and rest[i] in " ,":
            i += 1
        eq = rest.find("=", i)
        if eq < 0:
            break
        key = rest[i:eq].strip().lower()
        i = eq + 1
        if i < len(rest) and rest[i] == '"':
            end = rest.find('"', i + 1)
            end = len(rest) if end < 0 else end
            out[key] = rest[i + 1:end]
            i = end + 1
        else:
            end = rest.find(",", i)
            end = len(rest) if end < 0 else end
            out[key] = rest[i:end].strip()
            i = end
    return out


class HttpAuth:
    """Sign-in of a device's web server: HTTP Digest (RFC 2617, MD5, qop=auth; each nonce is
    good for one request) or Basic, checked against the device's own user and password."""

    def __init__(self, realm, user, password, scheme="digest"):
        self.realm, self.user, self.password, self.scheme = realm, user, password, scheme
        self.nonces = {}
        self.lock = threading.Lock()

    def challenge(self):
        if self.scheme == "basic":
            return 'Basic realm="%s"' % self.realm
        nonce = secrets.token_hex(16)
        with self.lock:
            cutoff = time.time() - 300
            for n in [n for n, t in self.nonces.items() if t < cutoff]:
                del self.nonces[n]
            self.nonces[nonce] = time.time()
        return 'Digest realm="%s", qop="auth", nonce="%s", opaque="%s", algorithm=MD5, stale="FALSE"' % (
            self.realm, nonce, _md5(self.realm)[:16])

    def check(self, handler):
        header = handler.headers.get("Authorization") or ""
        if self.scheme == "basic":
            if not header.lower().startswith("basic "):
                return False
            import base64
            try:
                user, _, pw = base64.b64decode(header[6:].strip()).decode("utf-8").partition(":")
            except Exception:
                return False
            return user == self.user and pw == self.password
        if not header.lower().startswith("digest "):
            return False
        f = _auth_fields(header)
        with self.lock:
            if self.nonces.pop(f.get("nonce", ""), None) is None:
                return False
        if f.get("username") != self.user or f.get("realm") != self.realm:
            return False
        if f.get("uri") != handler.path:
            return False
        ha1 = _md5("%s:%s:%s" % (self.user, self.realm, self.password))
        ha2 = _md5("%s:%s" % (handler.command, f.get("uri")))
        if f.get("qop"):
            want = _md5(":".join([ha1, f["nonce"], f.get("nc", ""), f.get("cnonce", ""), f["qop"], ha2]))
        else:
            want = _md5("%s:%s:%s" % (ha1, f["nonce"], ha2))
        return secrets.compare_digest(want, f.get("response", ""))

    def refuse(self, handler, body=b"", ctype="text/plain"):
        handler.send_bytes(401, body, ctype, [("WWW-Authenticate", self.challenge())])
