#!/usr/bin/env python3
"""Stand-in for the agenda server, which can't be had here.

A small replacement on loopback for GET /public/get_diff.json?id=<user>&last_update=<time>, as
AgendaUpdater asks it. It keeps the agenda in a data file: each event with the time it last
changed (updated_at), and each deleted event's id with the time of its deletion (deleted_at).
It answers, from that file, what changed after last_update ("yyyy-MM-dd HH:mm:ssZ"), or
everything when there is none: {"time_now": <now>, "events": [...], "delete": [ids]}, with dates
as "2011-04-22T09:00:00+08:00".

    python3 stubs/agenda_server.py [port] [data file]

Port 0 (the default) takes a free one. It prints the address to ask first, then one line for
each request.
"""
import json
import sys
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PATH = "/public/get_diff.json"
BEIJING = timezone(timedelta(hours=8))
DATA = sys.argv[2] if len(sys.argv) > 2 else __file__.replace("agenda_server.py", "agenda_data.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != PATH:
            return self.answer(404, {"error": "no such path"})
        since = None
        if "last_update" in query:
            try:
                since = datetime.strptime(query["last_update"][0], "%Y-%m-%d %H:%M:%S%z")
            except ValueError:
                return self.answer(400, {"error": "last_update is not yyyy-MM-dd HH:mm:ssZ"})
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)

        def changed(time):
            return since is None or datetime.fromisoformat(time) > since

        self.answer(200, {
            "time_now": datetime.now(BEIJING).isoformat(timespec="seconds"),
            "events": [e for e in data["events"] if changed(e["updated_at"])],
            "delete": [d["id"] for d in data["deleted"] if changed(d["deleted_at"])],
        })

    def answer(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, format, *args):
        print("request " + format % args, flush=True)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("http://127.0.0.1:%d%s" % (server.server_port, PATH), flush=True)
    server.serve_forever()
