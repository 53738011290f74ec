#!/usr/bin/env python3
"""Stand-in for the licence service, for tries and tests on this machine only.

It listens on 127.0.0.1 (port 8787 unless given) and answers LicenseManager's POST /api/pos/<action>:
a payment gets a new order reference that stays unpaid; every other action (trial, activate, refresh, ...)
is refused with 403. It never hands out a licence token.
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/api/pos/payment":
            code, body = 200, {"orderId": "ORD-" + uuid.uuid4().hex[:12].upper(), "status": "unpaid"}
        else:
            code, body = 403, {"error": "The licence service refused this device: no licence is issued here."}
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(self.path, request.get("deviceId"), code, flush=True)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8787), Handler).serve_forever()
