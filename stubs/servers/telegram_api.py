# Stand-in for the Telegram Bot API (https://api.telegram.org/bot<token>/<method>) as TelegramBot
# calls it: getMe, getUpdates, sendMessage, sendPhoto and sendDocument, with multipart/form-data,
# url-encoded or JSON parameters. It holds bots, the messages people wrote to them (updates) and
# what the bots sent, in <dir>/telegram/<bot id>.json; sent photos and documents are kept as
# files in <dir>/telegram/<bot id>.files/. A bot exists once made with
#   python3 stubs/servers/standins.py tg-bot NAME          (prints its token, like @BotFather)
# and a person writes to it with
#   python3 stubs/servers/standins.py tg-message TOKEN CHAT_ID FIRST_NAME TEXT
# Bots answer only to chats that wrote to them first, as on Telegram.
import json
import os
import re
import secrets
import time
import urllib.parse

from common import JsonState, safe_name

TOKEN = re.compile(r"^(\d{5,}):([A-Za-z0-9_-]{20,})$")


def bot_state(root, bot_id):
    return JsonState(os.path.join(root, "telegram", "%s.json" % bot_id), {})


def make_bot(root, name):
    """Creates a bot (as @BotFather does) and returns its token."""
    folder = os.path.join(root, "telegram")
    os.makedirs(folder, exist_ok=True)
    while True:
        bot_id = str(secrets.randbelow(9_000_000_000) + 1_000_000_000)
        if not os.path.exists(os.path.join(folder, bot_id + ".json")):
            break
    token = "%s:%s" % (bot_id, secrets.token_urlsafe(26)[:35])
    username = re.sub(r"[^A-Za-z0-9_]", "", name.replace(" ", "_")) or "standin"
    if not username.lower().endswith("bot"):
        username += "_bot"
    with bot_state(root, bot_id).edit() as s:
        s.clear()
        s.update({"token": token, "bot": {"id": int(bot_id), "is_bot": True, "first_name": name, "username": username},
                  "updates": [], "chats": {}, "nextUpdateId": 1, "nextMessageId": 1, "sent": []})
    return token


def user_writes(root, token, chat_id, first_name, text, last_name="", username=""):
    """A person writes [text] to the bot from a private chat; the bot gets it as an update."""
    m = TOKEN.match(token)
    if not m or not os.path.exists(bot_state(root, m.group(1)).path):
        raise SystemExit("no such bot: " + token)
    state = bot_state(root, m.group(1))
    with state.edit() as s:
        if s["token"] != token:
            raise SystemExit("wrong token for bot " + m.group(1))
        chat = {"id": int(chat_id), "first_name": first_name, "type": "private"}
        if last_name:
            chat["last_name"] = last_name
        if username:
            chat["username"] = username
        s["chats"][str(chat_id)] = chat
        sender = dict(chat, is_bot=False)
        sender.pop("type")
        s["updates"].append({"update_id": s["nextUpdateId"], "message": {
            "message_id": s["nextMessageId"], "from": sender, "chat": chat, "date": int(time.time()), "text": text}})
        s["nextUpdateId"] += 1
        s["nextMessageId"] += 1


def _multipart(body, ctype):
    """Fields (name -> str) and files (name -> (file name, bytes)) of a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    fields, files = {}, {}
    if not m:
        return fields, files
    sep = b"--" + m.group(1).encode()
    for part in body.split(sep)[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        disp = re.search(rb'name="([^"]*)"(?:; *filename="([^"]*)")?', head)
        if not disp:
            continue
        name = disp.group(1).decode("utf-8", "replace")
        if disp.group(2) is not None:
            files[name] = (disp.group(2).decode("utf-8", "replace"), content)
        else:
            fields[name] = content.decode("utf-8", "replace")
    return fields, files


def _is_picture(data):
    return data[:2] == b"\xff\xd8" or data[:8] == b"\x89PNG\r\n\x1a\n"


def _jpeg_size(data):
    """(width, height) from a JPEG's frame header; (0, 0) when there is none."""
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            i += 1
            continue
        marker = data[i + 1]
        if marker in (0xC0, 0xC1, 0xC2):
            return int.from_bytes(data[i + 7:i + 9], "big"), int.from_bytes(data[i + 5:i + 7], "big")
        i += 2 + int.from_bytes(data[i + 2:i + 4], "big")
    return 0, 0


class TelegramApi:
    def __init__(self, root):
        self.root = root
        os.makedirs(os.path.join(root, "telegram"), exist_ok=True)

    def _error(self, h, code, description):
        h.send_json(code, {"ok": False, "error_code": code, "description": description})

    def handle(self, h):
        m = re.match(r"^/bot([^/]+)/([A-Za-z]+)$", h.req_path)
        if not m or not TOKEN.match(m.group(1)):
            return self._error(h, 404, "Not Found")
        token, method = m.group(1), m.group(2)
        bot_id = TOKEN.match(token).group(1)
        state = bot_state(self.root, bot_id)
        if not os.path.exists(state.path) or state.read()["token"] != token:
            return self._error(h, 401, "Unauthorized")

        ctype = h.headers.get("Content-Type") or ""
        fields, files = dict(h.req_query), {}
        if ctype.startswith("multipart/form-data"):
            f, files = _multipart(h.req_body, ctype)
            fields.update(f)
        elif ctype.startswith("application/json"):
            fields.update({k: v if isinstance(v, str) else json.dumps(v) for k, v in (h.body_json() or {}).items()})
        elif h.req_body:
            fields.update(dict(urllib.parse.parse_qsl(h.req_body.decode("utf-8", "replace"))))

        action = {"getMe": self.get_me, "getUpdates": self.get_updates, "sendMessage": self.send_message,
                  "sendPhoto": self.send_photo, "sendDocument": self.send_document}.get(method)
        if action is None:
            return self._error(h, 404, "Not Found")
        result = action(state, bot_id, fields, files)
        if isinstance(result, tuple):
            return self._error(h, *result)
        h.send_json(200, {"ok": True, "result": result})

    def get_me(self, state, bot_id, fields, files):
        return state.read()["bot"]

    def get_updates(self, state, bot_id, fields, files):
        try:
            offset = int(fields.get("offset") or 0)
            limit = max(1, min(100, int(fields.get("limit") or 100)))
        except ValueError:
            return 400, "Bad Request: wrong parameter"
        with state.edit() as s:
            if offset:
                # Asking from an offset confirms (and forgets) every update before it.
                s["updates"] = [u for u in s["updates"] if u["update_id"] >= offset]
            return s["updates"][:limit]

    def _send(self, state, bot_id, fields, content, file=None):
        chat_key = str(fields.get("chat_id") or "").strip()
        if not chat_key:
            return 400, "Bad Request: chat_id is empty"
        with state.edit() as s:
            chat = s["chats"].get(chat_key)
            if chat is None:
                return 400, "Bad Request: chat not found"
            message = {"message_id": s["nextMessageId"], "from": s["bot"], "chat": chat, "date": int(time.time())}
            message.update(content)
            s["nextMessageId"] += 1
            kept = dict(message)
            if file is not None:
                folder = os.path.join(self.root, "telegram", bot_id + ".files")
                os.makedirs(folder, exist_ok=True)
                path = os.path.join(folder, "%d-%s" % (message["message_id"], safe_name(file[0])))
                with open(path, "wb") as f:
                    f.write(file[1])
                kept["file"] = os.path.relpath(path, os.path.join(self.root, "telegram"))
            s["sent"].append(kept)
            return message

    def _caption(self, fields):
        caption = fields.get("caption") or ""
        return (400, "Bad Request: message caption is too long") if len(caption) > 1024 else caption

    def send_message(self, state, bot_id, fields, files):
        text = fields.get("text") or ""
        if not text.strip():
            return 400, "Bad Request: message text is empty"
        if len(text) > 4096:
            return 400, "Bad Request: message is too long"
        return self._send(state, bot_id, fields, {"text": text})

    def send_photo(self, state, bot_id, fields, files):
        if "photo" not in files:
            return 400, "Bad Request: there is no photo in the request"
        name, data = files["photo"]
        if not _is_picture(data):
            return 400, "Bad Request: IMAGE_PROCESS_FAILED"
        caption = self._caption(fields)
        if isinstance(caption, tuple):
            return caption
        w, hgt = _jpeg_size(data)
        file_id = secrets.token_urlsafe(24)
        content = {"photo": [{"file_id": file_id, "file_unique_id": file_id[:15], "width": w, "height": hgt,
                              "file_size": len(data)}]}
        if caption:
            content["caption"] = caption
        return self._send(state, bot_id, fields, content, (name, data))

    def send_document(self, state, bot_id, fields, files):
        if "document" not in files:
            return 400, "Bad Request: there is no document in the request"
        name, data = files["document"]
        if not data:
            return 400, "Bad Request: file must be non-empty"
        caption = self._caption(fields)
        if isinstance(caption, tuple):
            return caption
        file_id = secrets.token_urlsafe(24)
        content = {"document": {"file_name": name, "mime_type": "application/octet-stream", "file_id": file_id,
                                "file_unique_id": file_id[:15], "file_size": len(data)}}
        if caption:
            content["caption"] = caption
        return self._send(state, bot_id, fields, content, (name, data))
