# Stand-in for the devices with a web server that the app talks to over plain HTTP (port 80):
#  - an IP camera, as IpCamera / CameraSnapshot / CameraFinder / EzvizOnvif reach it: the ISAPI
#    snapshot GET /ISAPI/Streaming/channels/<n>/picture answers a JPEG taken now (jpeg.snapshot),
#    GET /ISAPI/System/deviceInfo its model, and ONVIF (POST /onvif/device_service and
#    /onvif/media_service: GetSystemDateAndTime, GetCapabilities, GetProfiles, GetSnapshotUri,
#    with the WS-Security password digest) the snapshot address. Sign-in: HTTP Digest (or Basic,
#    "auth": "basic" in config.json) with the camera's user and password;
#  - a Hikvision attendance terminal, as HikvisionClient reaches it: ISAPI AccessControl
#    AcsEvent search (paged, 30 a page at most, within the asked time window) and UserInfo
#    Record / Modify, HTTP Digest with the terminal's user and password. It holds its users and
#    punches in <dir>/terminals/hikvision.json; a person punches with
#      python3 stubs/servers/standins.py punch hikvision EMPLOYEE_NO [--status checkIn] [--time ISO]
import base64
import datetime
import hashlib
import os
import re
import time

import jpeg
from common import HttpAuth, JsonState


def iso_local(epoch):
    return datetime.datetime.fromtimestamp(epoch).astimezone().isoformat(timespec="seconds")


def parse_iso(text):
    text = text.strip()
    if text.endswith("Z"):
        text = text[:-1] + "+00:00"
    d = datetime.datetime.fromisoformat(text)
    if d.tzinfo is None:
        d = d.astimezone()
    return d.timestamp()


def hikvision_state(root):
    return JsonState(os.path.join(root, "terminals", "hikvision.json"), {"users": {}, "events": [], "nextSerial": 1})


def hikvision_punch(root, employee_no, status="checkIn", mode="fingerPrint", when=None):
    """A person punches at the terminal; only a user the terminal holds can."""
    with hikvision_state(root).edit() as s:
        user = s["users"].get(str(employee_no))
        if user is None:
            raise SystemExit("employee %s is not on the Hikvision terminal" % employee_no)
        s["events"].append({"serialNo": s["nextSerial"], "employeeNoString": str(employee_no), "name": user["name"],
                            "time": int(when if when is not None else time.time()),
                            "attendanceStatus": status, "currentVerifyMode": mode})
        s["nextSerial"] += 1


SOAP = ('<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" '
        'xmlns:tds="http://www.onvif.org/ver10/device/wsdl" xmlns:trt="http://www.onvif.org/ver10/media/wsdl" '
        'xmlns:tt="http://www.onvif.org/ver10/schema"><s:Body>%s</s:Body></s:Envelope>')


class CameraAndTerminal:
    def __init__(self, root, config):
        self.root = root
        cam = config["camera"]
        term = config["hikvision"]
        self.cam_user, self.cam_password = cam["user"], cam["password"]
        self.camera_auth = HttpAuth("IP Camera(standin)", cam["user"], cam["password"], cam.get("auth", "digest"))
        self.terminal_auth = HttpAuth("DS-K1T-standin", term["user"], term["password"])
        self.state = hikvision_state(root)

    def handle(self, h):
        p = h.req_path
        if p.startswith("/onvif/"):
            return self.onvif(h)
        if p.startswith("/ISAPI/AccessControl/"):
            if not self.terminal_auth.check(h):
                return self.terminal_auth.refuse(h)
            if p == "/ISAPI/AccessControl/AcsEvent" and h.command == "POST":
                return self.acs_events(h)
            if p == "/ISAPI/AccessControl/UserInfo/Record" and h.command == "POST":
                return self.user(h, create=True)
            if p == "/ISAPI/AccessControl/UserInfo/Modify" and h.command == "PUT":
                return self.user(h, create=False)
            return self.status(h, 404, 4, "Invalid Operation", "notSupport")
        if re.fullmatch(r"/ISAPI/Streaming/channels/\d+/picture", p) or p == "/ISAPI/System/deviceInfo":
            if not self.camera_auth.check(h):
                return self.camera_auth.refuse(h)
            if h.command != "GET":
                return h.send_bytes(405, b"", "text/plain")
            if p.endswith("/picture"):
                return h.send_bytes(200, jpeg.snapshot(), "image/jpeg")
            return h.send_bytes(200, (
                '<?xml version="1.0" encoding="UTF-8"?><DeviceInfo version="2.0" '
                'xmlns="http://www.hikvision.com/ver20/XMLSchema"><deviceName>Stand-in camera</deviceName>'
                '<model>DS-2CD-STANDIN</model><serialNumber>STANDIN0001</serialNumber>'
                '<deviceType>IPCamera</deviceType></DeviceInfo>').encode(), "application/xml")
        h.send_bytes(404, b"", "text/plain")

    # -- Hikvision terminal ------------------------------------------------------------------

    def status(self, h, http_code, code, text, sub):
        h.send_json(http_code, {"statusCode": code, "statusString": text, "subStatusCode": sub,
                                "errorMsg": sub if code != 1 else ""})

    def acs_events(self, h):
        cond = (h.body_json() or {}).get("AcsEventCond")
        if not isinstance(cond, dict):
            return self.status(h, 400, 6, "Invalid Content", "badJsonContent")
        try:
            start = parse_iso(cond.get("startTime", "1970-01-01T00:00:00+00:00"))
            end = parse_iso(cond.get("endTime", "2099-12-31T23:59:59+00:00"))
        except ValueError:
            return self.status(h, 400, 6, "Invalid Content", "badParameters")
        position = int(cond.get("searchResultPosition") or 0)
        size = max(1, min(30, int(cond.get("maxResults") or 30)))
        major = int(cond.get("major") or 0)
        events = [e for e in self.state.read()["events"] if start <= e["time"] <= end and major in (0, 5)]
        events.sort(key=lambda e: (e["time"], e["serialNo"]))
        page = events[position:position + size]
        more = position + len(page) < len(events)
        h.send_json(200, {"AcsEvent": {
            "searchID": cond.get("searchID", ""),
            "responseStatusStrg": "MORE" if more else ("OK" if events else "NO MATCH"),
            "numOfMatches": len(page), "totalMatches": len(events),
            "InfoList": [{"major": 5, "minor": 75, "time": iso_local(e["time"]), "employeeNoString": e["employeeNoString"],
                          "name": e["name"], "cardReaderNo": 1, "doorNo": 1, "serialNo": e["serialNo"],
                          "userType": "normal", "attendanceStatus": e["attendanceStatus"],
                          "currentVerifyMode": e["currentVerifyMode"], "mask": "unknown"} for e in page],
        }})

    def user(self, h, create):
        info = (h.body_json() or {}).get("UserInfo")
        if not isinstance(info, dict) or not str(info.get("employeeNo") or "").strip():
            return self.status(h, 400, 6, "Invalid Content", "badJsonContent")
        no = str(info["employeeNo"]).strip()
        with self.state.edit() as s:
            held = no in s["users"]
            if create and held:
                return self.status(h, 400, 6, "Invalid Content", "employeeNoAlreadyExist")
            if not create and not held:
                return self.status(h, 400, 6, "Invalid Content", "employeeNoNotExist")
            s["users"][no] = dict(s["users"].get(no, {}), **info)
        self.status(h, 200, 1, "OK", "ok")

    # -- ONVIF (the camera's) ----------------------------------------------------------------

    def onvif(self, h):
        body = h.req_body.decode("utf-8", "replace")
        host = h.headers.get("Host") or "127.0.0.1"
        op = re.search(r"<(?:\w+:)?Body[^>]*>\s*<(?:\w+:)?(\w+)", body)
        op = op.group(1) if op else ""
        if op == "GetSystemDateAndTime":
            now = datetime.datetime.now(datetime.timezone.utc)
            return self.soap(h, 200, "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP"
                             "</tt:DateTimeType><tt:UTCDateTime><tt:Date><tt:Year>%d</tt:Year><tt:Month>%d</tt:Month>"
                             "<tt:Day>%d</tt:Day></tt:Date><tt:Time><tt:Hour>%d</tt:Hour><tt:Minute>%d</tt:Minute>"
                             "<tt:Second>%d</tt:Second></tt:Time></tt:UTCDateTime></tds:SystemDateAndTime>"
                             "</tds:GetSystemDateAndTimeResponse>" % (now.year, now.month, now.day, now.hour,
                                                                      now.minute, now.second))
        if not self.ws_security_ok(body):
            return self.soap(h, 400, "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>"
                             "ter:NotAuthorized</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">"
                             "Sender not Authorized</s:Text></s:Reason></s:Fault>")
        if op == "GetCapabilities":
            return self.soap(h, 200, "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>"
                             "http://%s/onvif/media_service</tt:XAddr></tt:Media></tds:Capabilities>"
                             "</tds:GetCapabilitiesResponse>" % host)
        if op == "GetProfiles":
            return self.soap(h, 200, '<trt:GetProfilesResponse><trt:Profiles fixed="true" token="Profile_1">'
                             '<tt:Name>mainStream</tt:Name></trt:Profiles></trt:GetProfilesResponse>')
        if op == "GetSnapshotUri":
            return self.soap(h, 200, "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>"
                             "http://%s/ISAPI/Streaming/channels/101/picture</tt:Uri></trt:MediaUri>"
                             "</trt:GetSnapshotUriResponse>" % host)
        return self.soap(h, 400, "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text>"
                         "Action not supported</s:Text></s:Reason></s:Fault>")

    def ws_security_ok(self, body):
        def field(tag):
            m = re.search(r"<(?:\w+:)?%s(?:\s[^>]*)?>([^<]*)<" % tag, body)
            return m.group(1).strip() if m else None
        user, digest, nonce, created = field("Username"), field("Password"), field("Nonce"), field("Created")
        if user != self.cam_user or None in (digest, nonce, created):
            return False
        try:
            raw_nonce = base64.b64decode(nonce)
        except ValueError:
            return False
        want = base64.b64encode(hashlib.sha1(raw_nonce + created.encode() + self.cam_password.encode()).digest())
        return want.decode() == digest

    @staticmethod
    def soap(h, code, inner):
        h.send_bytes(code, (SOAP % inner).encode("utf-8"), "application/soap+xml; charset=utf-8")
