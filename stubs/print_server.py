#!/usr/bin/env python3
"""Stand-in for the MobilePrint print server (not the real server), for tests and trial runs.

It answers the calls the print service makes: POST <base URL>/api/print/<call> with JSON bodies,
Basic auth on every call but ping. Accounts and printers come from a data file that is read again
for every request, so a change to it shows in the next reply. Uploaded files and the tickets of
recorded jobs are kept in a spool folder. Python 3 standard library only; listens on 127.0.0.1.

    python3 stubs/print_server.py --port PORT --data stubs/print_server.json --spool DIR

Port 0 takes a free port. The first line on stdout names the port; each recorded job adds a line.
"""
import argparse
import base64
import binascii
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Reply codes; 0 is success.
CODE_UNKNOWN_CALL = 1
CODE_NO_FILE = 2
CODE_UNKNOWN_PRINTER = 3
CODE_NO_PIN = 4
CODE_BAD_UPLOAD = 5

SECURE_PRINT_PIN_ID = "secure_print_pin"


class PrintServer(ThreadingHTTPServer):
    def __init__(self, port, data_path, spool):
        super().__init__(("127.0.0.1", port), Handler)
        self.data_path = data_path
        self.spool = spool

    def data(self):
        with open(self.data_path, encoding="utf-8") as f:
            return json.load(f)

    def printer(self, printer_id):
        return next((p for p in self.data()["printers"] if p["id"] == printer_id), None)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        call = self.path.rsplit("/api/print/", 1)[-1] if "/api/print/" in self.path else ""
        if call != "ping" and not self.signed_in():
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="upm"')
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        handler = getattr(self, "call_" + call, None)
        self.reply(handler(body) if handler else {"code": CODE_UNKNOWN_CALL, "message": "unknown call"})

    def signed_in(self):
        scheme, _, value = self.headers.get("Authorization", "").partition(" ")
        if scheme != "Basic":
            return False
        try:
            user, _, password = base64.b64decode(value).decode("utf-8").partition(":")
        except (binascii.Error, UnicodeDecodeError):
            return False
        return any(a["upn"] == user and a["password"] == password for a in self.server.data()["accounts"])

    def reply(self, message):
        data = json.dumps(message).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def call_ping(self, body):
        return {"code": 0, "message": "pong"}

    def call_getprinters(self, body):
        fields = {f["key"]: f["value"] for f in json.loads(body or b"{}").get("filter", [])}
        user = fields.get("userId")
        return {"code": 0, "printerInfos": [
            {k: p[k] for k in ("id", "name", "description", "location")}
            for p in self.server.data()["printers"] if user in p["users"]]}

    def call_getprintercaps(self, body):
        printer = self.server.printer(json.loads(body).get("printerId"))
        if printer is None:
            return {"code": CODE_UNKNOWN_PRINTER, "message": "unknown printer"}
        return {"code": 0, "caps": printer["caps"]}

    def call_uploadfile(self, body):
        content = self.form_file(body)
        if content is None:
            return {"code": CODE_BAD_UPLOAD, "message": "no file in the form"}
        name = uuid.uuid4().hex + ".pdf"
        with open(os.path.join(self.server.spool, name), "wb") as f:
            f.write(content)
        return {"code": 0, "fileName": name}

    def form_file(self, body):
        """The bytes of the multipart/form-data field "file", or None."""
        _, _, boundary = self.headers.get("Content-Type", "").partition("boundary=")
        if not boundary:
            return None
        for part in body.split(b"--" + boundary.strip('"').encode("ascii"))[1:-1]:
            head, _, content = part[2:].partition(b"\r\n\r\n")
            if b'name="file"' in head:
                return content[:-2] if content.endswith(b"\r\n") else content
        return None

    def call_setprintinfo(self, body):
        info = json.loads(body)
        job = info.get("printJob", {})
        file_name = os.path.basename(info.get("fileName") or "")
        path = os.path.join(self.server.spool, file_name)
        if not file_name or not os.path.isfile(path):
            return {"code": CODE_NO_FILE, "message": "no such uploaded file"}
        printer = self.server.printer(job.get("printerId"))
        if printer is None:
            return {"code": CODE_UNKNOWN_PRINTER, "message": "unknown printer"}
        ticket = job.get("ticket", {}).get("print", {})
        secure = printer["caps"].get("securePrint", {})
        items = {i["id"]: i["value"] for i in ticket.get("vendor_ticket_item", [])}
        if secure.get("enable") and secure.get("force") and not items.get(SECURE_PRINT_PIN_ID):
            return {"code": CODE_NO_PIN, "message": "this printer needs a secure print PIN"}
        with open(path + ".json", "w", encoding="utf-8") as f:
            json.dump(info, f, indent=2)
        print("job printer=%s title=%s file=%s copies=%s color=%s" % (
            printer["id"], job.get("title"), file_name,
            ticket.get("copies", {}).get("copies"), ticket.get("color", {}).get("type")), flush=True)
        return {"code": 0, "message": "queued"}

    def log_message(self, format, *args):
        sys.stderr.write("%s\n" % (format % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in MobilePrint print server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "print_server.json"))
    parser.add_argument("--spool", required=True)
    args = parser.parse_args()
    os.makedirs(args.spool, exist_ok=True)
    server = PrintServer(args.port, args.data, args.spool)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
