#!/usr/bin/env python3
"""Stand-in for a Wi-Fi ESC/POS receipt printer, for tries on this machine only.

It listens on 127.0.0.1 (port 9100 unless given), keeps each job's bytes in a file of its own
(stubs/jobs/job-N.bin unless a folder is given) and prints the job's text, without the printer commands.
"""
import os
import re
import socketserver
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 9100
folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "jobs")
os.makedirs(folder, exist_ok=True)


class Job(socketserver.StreamRequestHandler):
    count = 0

    def handle(self):
        data = self.rfile.read()
        Job.count += 1
        path = os.path.join(folder, "job-%d.bin" % Job.count)
        with open(path, "wb") as out:
            out.write(data)
        # ESC @ (reset) and GS V m n (cut) are the commands the app sends around the text
        text = re.sub(rb"\x1b@|\x1dV..", b"", data, flags=re.S).decode("ascii", "replace")
        print("job %d (%d bytes, %s):\n%s" % (Job.count, len(data), path, text), flush=True)


# One job at a time, as a receipt printer takes them
socketserver.TCPServer.allow_reuse_address = True
socketserver.TCPServer(("127.0.0.1", port), Job).serve_forever()
