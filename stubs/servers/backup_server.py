# Stand-in for the backup server (https://backup.example/rpos-api/), the one ServerBackup,
# RecordSync and ItemPhotoSync post to: backup.php, restore.php, catalog.php, orders.php,
# records.php and item-photos.php, all JSON in and out. It keeps what each store (the store key
# the app sends) sends in <dir>/backup/<store>.json, item photos in <dir>/backup/<store>.photos/,
# and answers restores and reads from that. Any non-empty token is taken: the real server checks a
# Firebase ID token, which cannot be had here.
import base64
import binascii
import os
import urllib.parse

from common import JsonState, now_ms

EMPTY_STORE = {
    "catalog": None, "catalogVersion": 0, "settings": {}, "orders": {}, "deleted": {},
    "resetAt": 0, "resetWhat": "", "records": {}, "photos": {}, "photosDeleted": {},
}


def _file_name(key):
    """A file name that keeps a store key or item id apart from every other one."""
    return urllib.parse.quote(key, safe="@_-") or "_"


def _is_empty(value):
    """A catalog with nothing in it: no categories, items, tables or any other filled part."""
    if isinstance(value, dict):
        return all(_is_empty(v) for v in value.values())
    if isinstance(value, list):
        return len(value) == 0
    return value in (None, "")


class BackupServer:
    def __init__(self, root):
        self.root = os.path.join(root, "backup")
        os.makedirs(self.root, exist_ok=True)

    def _state(self, store):
        return JsonState(os.path.join(self.root, _file_name(store) + ".json"), EMPTY_STORE)

    def _photo_dir(self, store):
        d = os.path.join(self.root, _file_name(store) + ".photos")
        os.makedirs(d, exist_ok=True)
        return d

    def handle(self, h):
        page = h.req_path.rsplit("/", 1)[-1]
        if h.command != "POST" or not h.req_path.startswith("/rpos-api/"):
            return h.send_json(404, {"ok": False, "error": "Not found"})
        req = h.body_json()
        if req is None:
            return h.send_json(400, {"ok": False, "error": "Bad request"})
        store = str(req.get("store") or "").strip()
        if not store:
            return h.send_json(400, {"ok": False, "error": "No store"})
        if not str(req.get("token") or "").strip():
            return h.send_json(401, {"ok": False, "error": "Not signed in"})
        action = {
            "backup.php": self.backup, "restore.php": self.restore, "catalog.php": self.catalog,
            "orders.php": self.orders, "records.php": self.records, "item-photos.php": self.photos,
        }.get(page)
        if action is None:
            return h.send_json(404, {"ok": False, "error": "Not found"})
        code, answer = action(store, req)
        h.send_json(code, answer)

    # -- backup.php / restore.php / catalog.php -----------------------------------------------

    def backup(self, store, req):
        if "catalog" in req and not isinstance(req["catalog"], dict):
            return 400, {"ok": False, "error": "catalog must be an object"}
        if "settings" in req and not isinstance(req["settings"], dict):
            return 400, {"ok": False, "error": "settings must be an object"}
        answer = {"ok": True}
        with self._state(store).edit() as s:
            if "catalog" in req:
                catalog = req["catalog"]
                if _is_empty(catalog):
                    answer["catalog"] = "skipped-empty"
                else:
                    if catalog != s["catalog"]:
                        s["catalog"] = catalog
                        s["catalogVersion"] += 1
                    answer["catalog"] = "saved"
                answer["version"] = s["catalogVersion"]
            if "settings" in req:
                s["settings"] = {str(k): str(v) for k, v in req["settings"].items()}
            orders = req.get("orders") or []
            at = now_ms()
            saved = 0
            for o in orders:
                oid = str(o.get("id") or "") if isinstance(o, dict) else ""
                if not oid:
                    continue
                s["orders"][oid] = {"order": o, "at": at, "device": str(req.get("device") or "")}
                s["deleted"].pop(oid, None)
                saved += 1
            answer["orders"] = saved
        return 200, answer

    def restore(self, store, req):
        s = self._state(store).read()
        orders = sorted((e["order"] for e in s["orders"].values()), key=lambda o: o.get("createdAt", 0))
        answer = {"ok": True, "settings": s["settings"], "orders": orders}
        if s["catalog"] is not None:
            answer["catalog"] = s["catalog"]
        return 200, answer

    def catalog(self, store, req):
        s = self._state(store).read()
        answer = {"ok": True, "version": s["catalogVersion"]}
        if s["catalog"] is not None and req.get("version") != s["catalogVersion"]:
            answer["catalog"] = s["catalog"]
        return 200, answer

    # -- orders.php: list / missing / wipe ----------------------------------------------------

    def orders(self, store, req):
        action = req.get("action")
        if action == "list":
            since = int(req.get("since") or 0)
            s = self._state(store).read()
            changed = [e["order"] for e in s["orders"].values() if e["at"] > since]
            deleted = [oid for oid, at in s["deleted"].items() if at > since]
            return 200, {"ok": True, "orders": changed, "deleted": deleted, "now": now_ms(),
                         "resetAt": s["resetAt"], "resetWhat": s["resetWhat"]}
        if action == "missing":
            held = self._state(store).read()["orders"]
            ids = [str(i) for i in (req.get("ids") or [])]
            return 200, {"ok": True, "missing": [i for i in ids if i not in held]}
        if action == "wipe":
            with self._state(store).edit() as s:
                s["resetAt"] = int(req.get("at") or now_ms())
                s["resetWhat"] = str(req.get("what") or "")
                if req.get("deleteOrders"):
                    at = now_ms()
                    for oid in list(s["orders"]):
                        del s["orders"][oid]
                        s["deleted"][oid] = at
            return 200, {"ok": True}
        return 400, {"ok": False, "error": "Unknown action"}

    # -- records.php: put / list --------------------------------------------------------------

    def records(self, store, req):
        action = req.get("action")
        if action == "put":
            accepted = 0
            with self._state(store).edit() as s:
                at = now_ms()
                for r in req.get("records") or []:
                    if not isinstance(r, dict) or not r.get("kind") or not r.get("id"):
                        continue
                    key = "%s|%s" % (r["kind"], r["id"])
                    held = s["records"].get(key)
                    # The newest version of a record wins; an older one is taken but changes nothing.
                    if held is None or int(r.get("v") or 0) >= held["v"]:
                        s["records"][key] = {
                            "kind": str(r["kind"]), "id": str(r["id"]), "branch": str(r.get("branch") or ""),
                            "v": int(r.get("v") or 0), "deleted": 1 if r.get("deleted") in (1, True, "1") else 0,
                            "data": str(r.get("data") or ""), "at": at,
                        }
                    accepted += 1
            return 200, {"ok": True, "accepted": accepted}
        if action == "list":
            since = int(req.get("since") or 0)
            kinds = set(req.get("kinds") or [])
            s = self._state(store).read()
            recs = [r for r in s["records"].values() if r["at"] > since and (not kinds or r["kind"] in kinds)]
            return 200, {"ok": True, "records": sorted(recs, key=lambda r: r["at"]), "now": now_ms()}
        return 400, {"ok": False, "error": "Unknown action"}

    # -- item-photos.php: list / put / get / delete ------------------------------------------

    def photos(self, store, req):
        action = req.get("action")
        item = str(req.get("id") or "")
        if action == "list":
            s = self._state(store).read()
            return 200, {"ok": True, "photos": {k: v["v"] for k, v in s["photos"].items()},
                         "deleted": s["photosDeleted"]}
        if not item:
            return 400, {"ok": False, "error": "No item id"}
        folder = self._photo_dir(store)
        if action == "put":
            try:
                data = base64.b64decode(str(req.get("data") or ""), validate=False)
            except (binascii.Error, ValueError):
                return 400, {"ok": False, "error": "Bad picture data"}
            if not data:
                return 400, {"ok": False, "error": "Empty picture"}
            v = int(req.get("v") or 0)
            with self._state(store).edit() as s:
                held = s["photos"].get(item)
                if held is not None and held["v"] >= v:
                    return 200, {"ok": True, "v": held["v"]}
                with open(os.path.join(folder, "%s_%d.jpg" % (_file_name(item), v)), "wb") as f:
                    f.write(data)
                if held is not None:
                    self._remove(folder, item, held["v"])
                s["photos"][item] = {"v": v, "qr": str(req.get("qr") or "")}
                s["photosDeleted"].pop(item, None)
            return 200, {"ok": True, "v": v}
        if action == "get":
            held = self._state(store).read()["photos"].get(item)
            if held is None:
                return 404, {"ok": False, "error": "No photo"}
            with open(os.path.join(folder, "%s_%d.jpg" % (_file_name(item), held["v"])), "rb") as f:
                data = f.read()
            return 200, {"ok": True, "id": item, "v": held["v"], "data": base64.b64encode(data).decode()}
        if action == "delete":
            with self._state(store).edit() as s:
                held = s["photos"].pop(item, None)
                if held is not None:
                    self._remove(folder, item, held["v"])
                s["photosDeleted"][item] = now_ms()
            return 200, {"ok": True}
        return 400, {"ok": False, "error": "Unknown action"}

    @staticmethod
    def _remove(folder, item, v):
        try:
            os.remove(os.path.join(folder, "%s_%d.jpg" % (_file_name(item), v)))
        except FileNotFoundError:
            pass
