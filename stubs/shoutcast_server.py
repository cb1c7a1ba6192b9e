#!/usr/bin/env python3
"""Stand-in for a SHOUTcast (v1) server, used to run and try the app on this
machine. It is NOT the real SHOUTcast server: it only does what the app needs.

Usage:
    python3 stubs/shoutcast_server.py [PORT] [--password PW] [--record FILE] [--metaint N]

PORT (default 8000) is the listener port (HTTP: /7.html or the stream);
the source port (where the app's ShoutcastClient connects) is PORT+1.
Both bind 127.0.0.1 only. Standard library only; Ctrl-C stops it.
"""
import argparse
import queue
import select
import signal
import socketserver
import sys
import threading

MAX_LISTENERS = 100


def log(msg):
    print(msg, flush=True)


class State:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.source = False
        self.name = ""
        self.bitrate = ""
        self.listeners = set()   # one queue.Queue per connected listener
        self.peak = 0
        self.ips = set()
        self.stop = threading.Event()

    def fan_out(self, chunk):
        with self.lock:
            targets = list(self.listeners)
        for q in targets:
            try:
                q.put_nowait(chunk)
            except queue.Full:
                pass  # slow listener: drop the chunk rather than block the source


class SourceHandler(socketserver.StreamRequestHandler):
    def handle(self):
        st, addr = self.server.state, self.client_address[0]
        password = self.rfile.readline().decode("latin-1").rstrip("\r\n")
        if password != st.args.password:
            self.wfile.write(b"invalid password\r\n")
            log(f"source rejected from {addr}: wrong password")
            return
        with st.lock:
            busy = st.source
            st.source = True
        if busy:
            self.wfile.write(b"invalid password\r\n")
            log(f"source rejected from {addr}: another source is connected")
            return
        try:
            self.wfile.write(b"OK2\r\nicy-caps:11\r\n\r\n")
            name, br = "", ""
            while True:
                line = self.rfile.readline().decode("utf-8", "replace").rstrip("\r\n")
                if not line:
                    break
                key, _, value = line.partition(":")
                if key.strip().lower() == "icy-name":
                    name = value.strip()
                elif key.strip().lower() == "icy-br":
                    br = value.strip()
            with st.lock:
                st.name, st.bitrate = name, br
            log(f"source connected from {addr}: name={name!r} bitrate={br}")
            record = open(st.args.record, "ab") if st.args.record else None
            total = 0
            try:
                while not st.stop.is_set():
                    chunk = self.rfile.read1(8192)
                    if not chunk:
                        break
                    total += len(chunk)
                    if record:
                        record.write(chunk)
                        record.flush()
                    st.fan_out(chunk)
            finally:
                if record:
                    record.close()
            log(f"source disconnected from {addr}: name={name!r} bitrate={br} bytes={total}")
        except OSError as e:
            log(f"source from {addr} lost: {e}")
        finally:
            with st.lock:
                st.source = False


class ListenerHandler(socketserver.StreamRequestHandler):
    def handle(self):
        st, addr = self.server.state, self.client_address[0]
        request = self.rfile.readline().decode("latin-1").split()
        headers = {}
        while True:
            line = self.rfile.readline().decode("latin-1").rstrip("\r\n")
            if not line:
                break
            key, _, value = line.partition(":")
            headers[key.strip().lower()] = value.strip()
        path = request[1] if len(request) > 1 else "/"
        if path.split("?")[0] == "/7.html":
            with st.lock:
                values = [len(st.listeners), int(st.source), st.peak, MAX_LISTENERS,
                          len(st.ips), st.bitrate, st.name]
            body = ("<html><body>" + ",".join(map(str, values)) + "</body></html>").encode()
            self.wfile.write(b"HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"
                             + f"Content-Length: {len(body)}\r\n\r\n".encode() + body)
            return
        self.stream(st, addr, headers.get("icy-metadata") == "1")

    def stream(self, st, addr, meta):
        q = queue.Queue(maxsize=256)
        with st.lock:
            st.listeners.add(q)
            st.ips.add(addr)
            st.peak = max(st.peak, len(st.listeners))
            name, br = st.name, st.bitrate
        log(f"listener connected from {addr}:{self.client_address[1]} (metadata {'on' if meta else 'off'})")
        metaint = st.args.metaint
        try:
            head = f"ICY 200 OK\r\nicy-name:{name}\r\nicy-br:{br}\r\ncontent-type:audio/mpeg\r\n"
            if meta:
                head += f"icy-metaint:{metaint}\r\n"
            self.wfile.write((head + "\r\n").encode("utf-8"))
            left = metaint  # audio bytes until the next metadata block
            while not st.stop.is_set():
                try:
                    chunk = q.get(timeout=0.5)
                except queue.Empty:
                    # no data: check whether the listener hung up
                    readable, _, _ = select.select([self.connection], [], [], 0)
                    if readable and not self.connection.recv(1024):
                        break
                    continue
                if not meta:
                    self.wfile.write(chunk)
                    continue
                while chunk:
                    part, chunk = chunk[:left], chunk[left:]
                    self.wfile.write(part)
                    left -= len(part)
                    if left == 0:
                        self.wfile.write(self.meta_block(st))
                        left = metaint
        except OSError:
            pass
        finally:
            with st.lock:
                st.listeners.discard(q)
            log(f"listener disconnected from {addr}:{self.client_address[1]}")

    @staticmethod
    def meta_block(st):
        with st.lock:
            title = f"StreamTitle='{st.name}';".encode("utf-8", "replace")
        n = (len(title) + 15) // 16
        return bytes([n]) + title.ljust(n * 16, b"\0")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    p = argparse.ArgumentParser(description="Stand-in SHOUTcast v1 server (source port = port + 1).")
    p.add_argument("port", nargs="?", type=int, default=None, help="listener port (default 8000)")
    p.add_argument("--port", dest="port_opt", metavar="PORT", type=int, default=None, help="listener port (same as PORT)")
    p.add_argument("--password", default="changeme", help="source password (default: changeme)")
    p.add_argument("--record", metavar="FILE", help="append every MP3 byte received from the source to FILE")
    p.add_argument("--metaint", type=int, default=8192, help="audio bytes between metadata blocks (default 8192)")
    args = p.parse_args()
    port = args.port_opt or args.port or 8000
    if args.metaint <= 0:
        p.error("--metaint must be positive")
    st = State(args)
    # Ctrl-C (and kill/SIGTERM) stop the server, even when started in the background
    signal.signal(signal.SIGINT, signal.default_int_handler)
    signal.signal(signal.SIGTERM, signal.default_int_handler)
    servers = [Server(("127.0.0.1", port), ListenerHandler),
               Server(("127.0.0.1", port + 1), SourceHandler)]
    for s in servers:
        s.state = st
        threading.Thread(target=s.serve_forever, args=(0.2,), daemon=True).start()
    log(f"listening on 127.0.0.1:{port} (listeners) and 127.0.0.1:{port + 1} (source)"
        + (f", recording to {args.record}" if args.record else ""))
    try:
        while True:
            st.stop.wait(3600)
    except KeyboardInterrupt:
        log("stopping")
    st.stop.set()
    for s in servers:
        s.shutdown()
        s.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
