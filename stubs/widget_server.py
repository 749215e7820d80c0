"""Stand-in for the widget server at https://widget-server.example/, which can't be had here (see
../shared/protocol.md). `POST /live` stands in for the streaming platform's live feed that the real
server reads. Rooms, PINs, the gift catalogue and the countdown's start come from data.json beside this file.

    python3 widget_server.py CERT_DIR [VERSION_JSON]

serves HTTPS and WSS on 127.0.0.1:443 with CERT_DIR's cert.pem/key.pem (made by certs.sh), prints
"ready" once listening and exits when its standard input closes."""
import base64, hashlib, json, os, queue, select, ssl, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
VERSION = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "version.json")
CATALOGUE = {g["id"]: g for g in DATA["gifts"]}
lock = threading.Lock()
rooms = {name: {"pin": r["pin"], "config": {"mode": "subathon", "style": {}, "gifts": {}},
                "seconds": DATA["seconds"], "coins": 0, "likes": 0, "shares": 0, "sockets": []}
         for name, r in DATA["rooms"].items()}


def state(room, event=None):
    s = {k: room[k] for k in ("seconds", "coins", "likes", "shares")}
    s.update(mode=room["config"]["mode"], style=room["config"]["style"])
    if event:
        s["event"] = event
    return s


def push(room, event=None):
    message = json.dumps(state(room, event))
    for q in room["sockets"]:
        q.put(message)


def apply(room, e):
    """Applies one live event to the room's counters; a gift adds its configured seconds and its coins."""
    count = int(e.get("count", 1))
    if e["type"] == "like":
        room["likes"] += count
        return None
    if e["type"] == "share":
        room["shares"] += 1
        return {"type": "share", "user": e.get("user", ""), "count": 1, "seconds": 0, "coins": 0}
    gift = CATALOGUE[e["gift"]]
    seconds = int(room["config"]["gifts"].get(e["gift"], 0)) * count
    room["seconds"] = max(0, room["seconds"] + seconds)
    room["coins"] += gift["coins"] * count
    return {"type": "gift", "user": e.get("user", ""), "gift": gift["name"], "count": count,
            "seconds": seconds, "coins": gift["coins"] * count}


def tick():
    while True:
        time.sleep(1)
        with lock:
            for room in rooms.values():
                if room["seconds"] > 0:
                    room["seconds"] -= 1
                    push(room)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def room(self, name=None, pin=None):
        """The room that the query's or the headers' room and PIN open, or None after answering 401."""
        if name is None:
            name, pin = self.headers.get("X-Room", ""), self.headers.get("X-Pin", "")
        room = rooms.get(name)
        if room is None or room["pin"] != pin:
            self.reply(401, {"detail": "Usuario o PIN incorrecto"})
            return None
        return room

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        if url.path in ("/version.json", "/app.apk") or url.path.startswith("/img/"):
            path = VERSION if url.path == "/version.json" else os.path.join(HERE, url.path.strip("/"))
            if not os.path.isfile(path):
                return self.reply(404, {"detail": "No encontrado"})
            kind = {"json": "application/json", "png": "image/png"}.get(path.rsplit(".", 1)[-1], "application/octet-stream")
            return self.reply(200, open(path, "rb").read(), kind)
        if url.path == "/ws":
            q = parse_qs(url.query)
            room = self.room(q.get("room", [""])[0], q.get("pin", [""])[0])
            return room and self.websocket(room)
        room = self.room()
        if room is None:
            return
        if url.path == "/config":
            return self.reply(200, room["config"])
        if url.path == "/gifts":
            return self.reply(200, DATA["gifts"])
        self.reply(404, {"detail": "No encontrado"})

    def do_PUT(self):
        room = self.room()
        if room is None:
            return
        if self.path != "/config":
            return self.reply(404, {"detail": "No encontrado"})
        changes = self.body()
        with lock:
            config = room["config"]
            for key in ("mode", "style"):
                if key in changes:
                    config[key] = changes[key]
            config["gifts"].update(changes.get("gifts", {}))
            push(room)
        self.reply(200, config)

    def do_POST(self):
        room = self.room()
        if room is None:
            return
        if self.path != "/live":
            return self.reply(404, {"detail": "No encontrado"})
        try:
            with lock:
                event = apply(room, self.body())
                push(room, event)
                answer = state(room, event)
        except (KeyError, ValueError) as e:
            return self.reply(400, {"detail": "Evento no válido: %s" % e})
        self.reply(200, answer)

    def websocket(self, room):
        """RFC 6455 on this connection: one thread reads frames and writes what is queued for it."""
        key = self.headers["Sec-WebSocket-Key"].encode() + b"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1(key).digest()).decode())
        self.end_headers()
        self.wfile.flush()
        sock, out = self.connection, queue.Queue()

        def send(op, data):
            n = len(data)
            head = struct.pack(">BB", 0x80 | op, n) if n < 126 else struct.pack(">BBH", 0x80 | op, 126, n) \
                if n < 65536 else struct.pack(">BBQ", 0x80 | op, 127, n)
            sock.sendall(head + data)

        def read(n):
            data = b""
            while len(data) < n:
                chunk = sock.recv(n - len(data))
                if not chunk:
                    raise ConnectionError
                data += chunk
            return data

        with lock:
            room["sockets"].append(out)
            out.put(json.dumps(state(room)))
        try:
            while True:
                while not out.empty():
                    send(1, out.get().encode())
                if not (sock.pending() or select.select([sock], [], [], 0.1)[0]):
                    continue
                op, n = read(2)
                n &= 0x7F
                if n >= 126:
                    n = struct.unpack(">H" if n == 126 else ">Q", read(2 if n == 126 else 8))[0]
                mask = read(4)
                payload = bytes(b ^ mask[i % 4] for i, b in enumerate(read(n)))
                if op & 0x0F == 8:
                    send(8, payload[:2])
                    break
                if op & 0x0F == 9:
                    send(10, payload)
        except (ConnectionError, OSError):
            pass
        finally:
            with lock:
                room["sockets"].remove(out)
            self.close_connection = True


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.daemon_threads = True
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(sys.argv[1], "cert.pem"), os.path.join(sys.argv[1], "key.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    threading.Thread(target=tick, daemon=True).start()
    print("ready", flush=True)
    sys.stdin.read()
