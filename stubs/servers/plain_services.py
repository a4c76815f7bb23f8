# Plain stand-ins for two outside services that are not rebuilt here; each answers just enough,
# in the service's own reply shape, for the code that calls it to run:
#  - Google's translate endpoints that AutoTranslate reads (clients5.google.com/translate_a/t and
#    translate.googleapis.com/translate_a/single): a well-formed reply with no translation, so
#    AutoTranslate goes on to its offline dictionary as it does when Google has no answer;
#  - the IP place lookup of DeviceLocation (https://geo.example/json): a request from loopback has
#    no place, so it answers with no city and this machine's own time zone (and the Date header
#    the code reads the clock offset from).
import os
import time


def machine_zone():
    tz = os.environ.get("TZ", "").lstrip(":")
    if (tz and "/" in tz) or tz == "UTC":
        return tz
    try:
        target = os.path.realpath("/etc/localtime")
        if "zoneinfo/" in target:
            return target.split("zoneinfo/", 1)[1]
    except OSError:
        pass
    try:
        with open("/etc/timezone") as f:
            return f.read().strip() or "UTC"
    except OSError:
        return "UTC"


class TranslateDict:
    """clients5.google.com /translate_a/t: [[translation, source language]]."""

    def handle(self, h):
        if not h.req_path.startswith("/translate_a/t"):
            return h.send_bytes(404, b"", "text/plain")
        h.send_json(200, [["", h.req_query.get("sl", "en")]])


class TranslateGtx:
    """translate.googleapis.com /translate_a/single: [[segments], null, source language]."""

    def handle(self, h):
        if not h.req_path.startswith("/translate_a/single"):
            return h.send_bytes(404, b"", "text/plain")
        h.send_json(200, [[], None, h.req_query.get("sl", "en")])


class GeoLookup:
    def handle(self, h):
        if h.req_path != "/json":
            return h.send_bytes(404, b"", "text/plain")
        ip = h.client_address[0]
        h.send_json(200, {"ip": ip, "city": "", "region": "", "country": "", "timezone": machine_zone(),
                          "note": "loopback address: no place", "time": int(time.time())})
