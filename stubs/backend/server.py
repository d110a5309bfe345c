#!/usr/bin/env python3
# Stand-in for the app's backend server (Network.SERVER_ADDRESS, "index.py?com=..."), which
# cannot be had. It answers the thirteen commands travel.year.one.utils.Network sends, with the
# fields the entity classes read, computed from what it was sent and what it keeps, and serves a
# plain placeholder PNG for every photo URL it hands out. Python 3 standard library only.
#
#   python3 stubs/backend/server.py [PORT] [--verbose]
#
# PORT defaults to 8765; 0 picks a free port. The first line on stdout is the port in use, the
# second the path of the self-signed certificate (made with openssl at start) that it shows for
# backend.example. The app reaches it as an HTTPS proxy (-Dhttps.proxyHost=127.0.0.1
# -Dhttps.proxyPort=PORT, trusting that certificate): a CONNECT opens the tunnel, which ends here in
# TLS, and requests arrive as "GET /service/index.py?com=..."; plain HTTP requests work too.
# State is kept in memory.

import argparse
import datetime
import json
import math
import os
import re
import secrets
import ssl
import subprocess
import struct
import sys
import tempfile
import threading
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
NEAR_KM = 30.0          # a place this close to the origin is where the journey starts, not a goal
DETOUR = 1.15           # a place is "on the way" when passing it lengthens the trip by at most 15 %
SECTIONS = (("Normal", 1, 1.0), ("Challenging", 2, 1.5), ("Difficult", 3, 2.0))
STEP_KM = 0.0006        # steps per km before any walked day tells the real ratio (0.6 m a step)
FIXED_AWARDS = ((1, "km1", "First kilometre"), (10, "km10", "Ten kilometres"),
                (42.195, "marathon", "Marathon"), (100, "km100", "A hundred kilometres"),
                (500, "km500", "Five hundred kilometres"), (1000, "km1000", "A thousand kilometres"),
                (2000, "km2000", "Two thousand kilometres"))
SHARE_AWARDS = ((0.25, "quarter", "A quarter of the way"), (0.5, "half", "Halfway there"),
                (0.75, "three_quarters", "Three quarters of the way"))


class Bad(Exception):
    """A request the stand-in cannot answer: HTTP status and message."""
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ---------------------------------------------------------------- geometry and dates

def dist(a, b):
    """Great-circle distance in km between (lat, lng) pairs."""
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0 * math.asin(min(1.0, math.sqrt(h)))


def between(a, b, f):
    """The point a fraction f of the way from a to b along the great circle, as (lat, lng)."""
    def vec(p):
        la, lo = math.radians(p[0]), math.radians(p[1])
        return (math.cos(la) * math.cos(lo), math.cos(la) * math.sin(lo), math.sin(la))
    va, vb = vec(a), vec(b)
    w = math.acos(max(-1.0, min(1.0, sum(x * y for x, y in zip(va, vb)))))
    if w < 1e-9:
        return a
    ka, kb = math.sin((1 - f) * w) / math.sin(w), math.sin(f * w) / math.sin(w)
    x, y, z = (ka * p + kb * q for p, q in zip(va, vb))
    return (math.degrees(math.atan2(z, math.hypot(x, y))), math.degrees(math.atan2(y, x)))


def day(s):
    try:
        return datetime.datetime.strptime(s, "%Y-%m-%d").date()
    except ValueError:
        raise Bad(400, "bad date %r, want yyyy-MM-dd" % s)


def num(s, what):
    try:
        v = float(str(s).replace(",", "."))
    except ValueError:
        raise Bad(400, "bad %s %r" % (what, s))
    return v if math.isfinite(v) else 0.0


def r1(x):
    return round(x, 1)


# ---------------------------------------------------------------- catalogue and routes

with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
    _cat = json.load(f)
DESTINATIONS = {d["id"]: dict(d, kind="destination") for d in _cat["destinations"]}
PLACES = list(DESTINATIONS.values()) + [dict(p, kind="place") for p in _cat["places"]]


def ll(p):
    return (p["lat"], p["lng"])


def photo(base, name, big=False):
    return "%sphoto/%s%s.png" % (base, name, "_big" if big else "")


def route(origin, dest_id):
    """Stops from the origin through the catalogue's places on the way to the destination:
    a list of dicts with km (distance along the route), lat, lng and the place (None at the start)."""
    dest = DESTINATIONS[dest_id]
    direct = dist(origin, ll(dest))
    detour = lambda p: dist(origin, ll(p)) + dist(ll(p), ll(dest)) - direct
    way, length = [origin, ll(dest)], direct
    # cheapest insertion, least detour first, while the whole route stays within DETOUR * direct
    for p in sorted((p for p in PLACES if p is not dest and dist(origin, ll(p)) > NEAR_KM
                     and dist(ll(p), ll(dest)) > NEAR_KM), key=detour):
        cost = lambda i: dist(way[i - 1], ll(p)) + dist(ll(p), way[i]) - dist(way[i - 1], way[i])
        i = min(range(1, len(way)), key=cost)
        if length + cost(i) <= DETOUR * direct:
            length += cost(i)
            way.insert(i, ll(p))
    by_ll = {ll(p): p for p in PLACES}
    stops, km, prev = [{"km": 0.0, "lat": origin[0], "lng": origin[1], "place": None}], 0.0, origin
    for p in [by_ll[w] for w in way[1:-1]] + [dest]:
        km += dist(prev, ll(p))
        stops.append({"km": km, "lat": p["lat"], "lng": p["lng"], "place": p})
        prev = ll(p)
    return stops


def start_name(origin):
    near = min(PLACES, key=lambda p: dist(origin, ll(p)))
    if dist(origin, ll(near)) <= NEAR_KM:
        return near["name"]
    return "%.2f°%s %.2f°%s" % (abs(origin[0]), "NS"[origin[0] < 0], abs(origin[1]), "EW"[origin[1] < 0])


def position(stops, km):
    """(lat, lng) at km along the route, clamped to its ends."""
    for a, b in zip(stops, stops[1:]):
        if km <= b["km"]:
            f = 0.0 if b["km"] == a["km"] else max(0.0, (km - a["km"]) / (b["km"] - a["km"]))
            return between((a["lat"], a["lng"]), (b["lat"], b["lng"]), f)
    return (stops[-1]["lat"], stops[-1]["lng"])


def sections(origin, speed):
    """Three sections: destinations sorted by route length, split in thirds, at growing speeds."""
    far = sorted((d for d in DESTINATIONS.values() if dist(origin, ll(d)) > NEAR_KM),
                 key=lambda d: route(origin, d["id"])[-1]["km"])
    n, out = len(far), []
    for i, (name, difficulty, factor) in enumerate(SECTIONS):
        out.append({"name": name, "difficulty": difficulty, "speed": r1(max(1.0, speed) * factor),
                    "dests": [d["id"] for d in far[i * n // 3:(i + 1) * n // 3]]})
    return out


def months(km, speed):
    return max(1, int(round(km / speed / 30.44)))


def awards_of(total, dest_name):
    """Milestones of a route: (km, key, name, description), nearest first."""
    ms = [(km, key, name, "You have walked %s km on your journey." % km)
          for km, key, name in FIXED_AWARDS if km < 0.999 * total]
    ms += [(total * f, key, name, "You are %d %% of the way to %s." % (f * 100, dest_name))
           for f, key, name in SHARE_AWARDS]
    ms.append((total, "finish", "Arrived in %s" % dest_name, "You walked all the way to %s." % dest_name))
    return sorted(ms)


# ---------------------------------------------------------------- the backend

class Backend:
    def __init__(self):
        self.st = {"users": {}, "sessions": {}, "next": {"user": 1, "session": 1, "award": 1, "note": 1, "tick": 1}}

    def next(self, what):
        n = self.st["next"][what]
        self.st["next"][what] = n + 1
        return n

    # -- lookups

    def user(self, uid):
        u = self.st["users"].get(uid or "")
        if u is None:
            raise Bad(404, "unknown user %r" % uid)
        return u

    def session(self, sid):
        s = self.st["sessions"].get(sid or "")
        if s is None:
            raise Bad(404, "unknown session %r" % sid)
        return s

    def by(self, field, value):
        value = (value or "").strip().upper()
        return next((u for u in self.st["users"].values() if (u[field] or "").upper() == value and value), None)

    def current_session(self, uid):
        """The user's journey: the started session with a path that was active last."""
        mine = [(s["first_day"] is not None, s["tick"], sid) for sid, s in self.st["sessions"].items()
                if s["user"] == uid and s["path"]]
        return max(mine)[2] if mine else None

    def name_of(self, u):
        return u["nick"] or "Traveller %s" % u["code"]

    def new_code(self, length, field):
        abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while True:
            c = "".join(secrets.choice(abc) for _ in range(length))
            c = c if length < 8 else c[:4] + "-" + c[4:]
            if not self.by(field, c):
                return c

    # -- figures of a session

    def details(self, s, dest_id, base):
        """The PathDetails answer for dest_id seen from session s."""
        sec = next((x for x in sections(s["origin"], s["speed_sent"]) if dest_id in x["dests"]), None)
        if sec is None:
            raise Bad(404, "no path %r from this session's origin" % dest_id)
        speed = s["speed"] if s["path"] == dest_id else sec["speed"]
        stops, dest = route(s["origin"], dest_id), DESTINATIONS[dest_id]
        points = []
        for st in stops:
            p = {"distance": r1(st["km"]), "coordinates": [st["lng"], st["lat"]], "type": "START"}
            if st["place"]:
                pid = st["place"]["id"]
                p.update(type="POI", name=st["place"]["name"], description=st["place"]["description"],
                         photo=photo(base, pid), photoBig=photo(base, pid, True))
            points.append(p)
        total = stops[-1]["km"]
        return {"Distance": int(round(total)), "Photo": photo(base, dest_id, True),
                "ExpectedTime": months(total, speed), "StartName": start_name(s["origin"]),
                "EndName": dest["name"], "SectionName": sec["name"], "Difficulty": sec["difficulty"],
                "DailyKm": speed, "Path": points}

    def figures(self, s, base):
        """Everything the progress of a session shows, computed from its walked days."""
        dest = DESTINATIONS[s["path"]]
        stops = route(s["origin"], s["path"])
        total, speed = stops[-1]["km"], s["speed"]
        today = max([datetime.date.today()] + [day(d) for d in s["days"]])
        first = day(s["first_day"]) if s["first_day"] else today
        n = (today - first).days + 1
        dates = [(first + datetime.timedelta(i)).isoformat() for i in range(n)]
        hist_km = [r1(s["days"].get(d, [0, 0])[0]) for d in dates]
        hist_steps = [int(s["days"].get(d, [0, 0])[1]) for d in dates]
        km, steps = sum(v[0] for v in s["days"].values()), sum(v[1] for v in s["days"].values())
        spk = steps / km if km > 0 and steps > 0 else 1 / STEP_KM
        avg, done = km / n, km - s["days"].get(today.isoformat(), [0, 0])[0]
        pace = done / (n - 1) if n > 1 and done > 0 else speed   # days walked in full, else the goal
        length = max(1, math.ceil(total / speed))

        def stats(cur, tot, goal, today_key, today_val, a):
            return {"journeyDay": n, "journeyLength": length, "avgSpeedInitialGoal": goal,
                    "todayTarget": goal, today_key: today_val, "current": cur, "total": tot,
                    "avgSpeedPerDay": a}
        return {
            "dest": dest, "stops": stops, "total": total, "km": km, "pace": pace, "speed": speed,
            "info": {"from": start_name(s["origin"]), "to": dest["name"], "session_id": s["id"],
                     "photo_to": photo(base, dest["id"]), "photo_to_big": photo(base, dest["id"], True)},
            "stats": {"km": stats(r1(km), r1(total), speed, "todayDistance", hist_km[-1], r1(avg)),
                      "steps": stats(int(steps), int(round(total * spk)), int(round(speed * spk)),
                                     "todaySteps", hist_steps[-1], int(round(steps / n))),
                      "history": {"km": {"firstDate": dates[0], "data": hist_km},
                                  "steps": {"firstDate": dates[0], "data": hist_steps}},
                      "ETA": r1(max(0.0, total - km) / pace)}}

    def advance(self, s):
        """Marks awards and places newly reached, each with a notification of a growing id."""
        stops = route(s["origin"], s["path"])
        total, dest = stops[-1]["km"], DESTINATIONS[s["path"]]
        km, events = sum(v[0] for v in s["days"].values()), []
        for st in stops[1:-1]:
            p = st["place"]
            if st["km"] <= km and p["id"] not in s["reached"]:
                s["reached"].append(p["id"])
                events.append((st["km"], "You reached %s" % p["name"], p["description"]))
        for mkm, key, name, desc in awards_of(total, dest["name"]):
            if mkm <= km and key not in s["awards"]:
                s["awards"][key] = self.next("award")
                events.append((mkm, "New award: %s" % name, desc))
        for _, title, desc in sorted(events, key=lambda e: e[0]):
            s["notes"].append({"id": self.next("note"), "txt": {"title": title, "desc": desc}})

    def progress(self, s, base):
        """The PathStats answer."""
        f = self.figures(s, base)
        km, total, pace, stops = f["km"], f["total"], f["pace"], f["stops"]
        eta = lambda at: int(max(0.0, at - km) / pace)
        lat, lng = position(stops, min(km, total))
        ahead = [st for st in stops[1:] if st["km"] > km]
        road = []
        for st in ahead:
            p, last = st["place"], st is stops[-1]
            rp = {"Name": p["name"], "Distance": r1(st["km"] - km), "ETA": eta(st["km"]),
                  "Important": last, "Type": "BigCity" if p["kind"] == "destination" else "POI",
                  "Description": p["description"], "Photo": photo(base, p["id"]),
                  "PhotoBig": photo(base, p["id"], True)}
            road.append((st["km"], rp))
        awards, future, detailed = [], [], []
        for mkm, key, name, desc in awards_of(total, f["dest"]["name"]):
            a = {"Name": name, "Description": desc, "ShareTitle": name,
                 "ShareDesc": "%s on my walk from %s to %s with One Year Travel!" % (name, f["info"]["from"], f["dest"]["name"]),
                 "Photo": photo(base, "award_" + key)}
            if key in s["awards"]:
                awards.append(dict(a, Id_session=s["awards"][key], Left_km=0, Left_proc=0))
            else:
                future.append(dict(a, Left_km=r1(max(0.0, mkm - km)), Left_proc=r1(100 * max(0.0, mkm - km) / mkm)))
                detailed.append((mkm, {"Name": name, "Distance": r1(mkm - km), "ETA": eta(mkm), "Important": False,
                                       "Type": "Achivement", "Description": desc, "Photo": a["Photo"]}))
        horizon = km + 14 * f["speed"]
        detailed = sorted(detailed + road, key=lambda x: x[0])
        detailed = [rp for i, (at, rp) in enumerate(detailed) if at <= horizon or i == 0]
        mp = []
        for st in stops:
            p = st["place"]
            typ = "START" if p is None else "END" if st is stops[-1] else "BIGCITY" if p["kind"] == "destination" else "POI"
            m = {"pri": 1e6 if typ in ("START", "END") else 500 if typ == "BIGCITY" else 200,
                 "dist": r1(st["km"]), "desc": p["name"] if p else f["info"]["from"],
                 "long": p["description"] if p else "", "coord": [st["lng"], st["lat"]], "type": typ}
            if st["km"] > km:
                m["ETA"] = eta(st["km"])
            mp.append(m)
        mp.append({"pri": 1e6, "dist": r1(km), "desc": "You are here", "long": "%.1f km walked" % km,
                   "coord": [lng, lat], "type": "POSITION"})
        return {"stats": f["stats"], "position": {"coordinates": [lng, lat], "distance": r1(min(km, total))},
                "roadmap": [rp for _, rp in road[:3]] + ([road[-1][1]] if len(road) > 3 else []),
                "roadmapDetailed": detailed, "awards": awards, "awards_future": future,
                "map_points": mp, "notifications": s["notes"]}

    # -- the thirteen commands; each takes the query dict and the base URL, answers JSON

    def c_paths(self, q, base):
        lng, lat = (num(v, "origin") for v in (q.get("origin", "") + ",").split(",")[:2])
        speed = num(q.get("speed", ""), "speed")
        uid = q.get("userID")
        if uid not in self.st["users"]:
            uid = str(self.next("user"))
            self.st["users"][uid] = {"id": uid, "account": self.new_code(8, "account"), "code": self.new_code(6, "code"),
                                     "nick": None, "email": None, "friends": []}
        sid = str(self.next("session"))
        self.st["sessions"][sid] = {"id": sid, "user": uid, "origin": [lat, lng], "speed_sent": speed,
                                    "tz": q.get("tz"), "path": None, "speed": None, "device": None,
                                    "first_day": None, "days": {}, "awards": {}, "reached": [], "notes": [], "tick": 0}
        out = []
        for sec in sections((lat, lng), speed):
            paths = []
            for d in sec["dests"]:
                total = route((lat, lng), d)[-1]["km"]
                paths.append({"Id": d, "Name": DESTINATIONS[d]["name"], "Photo": photo(base, d),
                              "Distance": int(round(total)), "ExpectedTime": months(total, sec["speed"])})
            out.append({"Name": sec["name"], "Difficulty": sec["difficulty"], "Speed": sec["speed"], "Paths": paths})
        return {"SessionID": sid, "UserID": uid, "Sections": out}

    def c_path(self, q, base):
        s, pid = self.session(q.get("sessionID")), q.get("id", "")
        if pid not in DESTINATIONS:
            raise Bad(404, "unknown path %r" % pid)
        d = self.details(s, pid, base)
        if s["path"] != pid and s["first_day"] is None:   # a started journey keeps its path
            s["path"], s["speed"], s["tick"] = pid, d["DailyKm"], self.next("tick")
        return d

    def c_pos(self, q, base):
        s = self.session(q.get("sessionID"))
        if not s["path"]:
            raise Bad(409, "session %s has no path yet" % s["id"])
        dev = q.get("deviceID")
        if dev and s["device"] and s["device"] != dev:
            return {"device_moved": True}
        if dev and not s["device"]:
            s["device"] = dev
        walked = [w for w in q.get("walked", "").split(",") if w.strip()]
        if walked:
            start = day(walked[0])
            if s["first_day"] is None:
                s["first_day"] = start.isoformat()
            first = day(s["first_day"])
            last = max([day(d) for d in s["days"]] or [first - datetime.timedelta(1)])
            if start > last + datetime.timedelta(1):
                return {"dirty": True, "lastDate": max(last, first).isoformat()}
            tomorrow = datetime.date.today() + datetime.timedelta(1)   # a phone's clock may run a zone ahead
            for i in range(0, len(walked) - 2, 2):
                d = start + datetime.timedelta(i // 2)
                if first <= d <= tomorrow:   # a day's figures only grow: a restored device starts from 0
                    old = s["days"].get(d.isoformat(), [0, 0])
                    s["days"][d.isoformat()] = [max(old[0], num(walked[i + 1], "km")),
                                                max(old[1], int(num(walked[i + 2], "steps")))]
        elif s["first_day"] is None:
            s["first_day"] = datetime.date.today().isoformat()
        s["tick"] = self.next("tick")
        self.advance(s)
        return self.progress(s, base)

    def c_restoreUser(self, q, base):
        u = self.by("account", q.get("accountID"))
        if u is None:
            return {"userID": None, "accountID": q.get("accountID", ""), "code": None, "PathID": None, "SessionID": None}
        sid = self.current_session(u["id"])
        if sid:
            self.st["sessions"][sid]["device"] = q.get("deviceID") or None
        return {"userID": u["id"], "accountID": u["account"], "code": u["code"] if u["nick"] else None,
                "PathID": self.st["sessions"][sid]["path"] if sid else None, "SessionID": sid}

    def c_getUserInfo(self, q, base):
        u = self.user(q.get("userID"))
        return {"nick": u["nick"], "email": u["email"], "accountID": u["account"]}

    def c_userCode(self, q, base):
        u, nick = self.user(q.get("userID")), q.get("nick", "").strip()
        if not nick:
            return {"status": False}
        u["nick"] = nick
        return {"status": True, "code": u["code"]}

    def c_setEmail(self, q, base):
        u, email = self.by("account", q.get("accountID")), q.get("email", "").strip()
        other = self.by("email", email)
        if u is None or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email) or (other and other is not u):
            return {"status": False}
        u["email"] = email
        return {"status": True}

    def c_remindAccountID(self, q, base):
        u = self.by("email", q.get("email"))
        if u:   # no mail leaves the machine
            log("would mail account ID %s to %s" % (u["account"], u["email"]))
        return {"status": u is not None}

    def c_setSpeed(self, q, base):
        s = self.st["sessions"].get(q.get("sessionID", ""))
        try:
            v = num(q.get("speed", ""), "speed")
        except Bad:
            v = 0
        if s is None or not s["path"] or not 0 < v <= 200:
            return {"status": False}
        s["speed"] = r1(v)
        return {"status": True}

    def c_social(self, q, base):
        uid = q.get("userID")
        u = self.user(uid)
        out = []
        for fid in [uid] + u["friends"]:
            f = self.st["users"][fid]
            sid = self.current_session(fid)
            if sid is None:
                continue
            fig = self.figures(self.st["sessions"][sid], base)
            st = dict(fig["stats"], info=fig["info"])
            del st["ETA"]
            out.append({"userName": self.name_of(f), "you": fid == uid, "stats": st})
        out.sort(key=lambda e: (-e["stats"]["km"]["avgSpeedPerDay"], not e["you"]))
        return out

    def befriend(self, uid, code):
        u, other = self.user(uid), self.by("code", code)
        if other is None:
            return {"status": "INVALID_CODE"}
        if other is u:
            return {"status": "OWN_CODE"}
        for a, b in ((u, other), (other, u)):
            if b["id"] not in a["friends"]:
                a["friends"].append(b["id"])
        return {"status": "OK", "friend": self.name_of(other)}

    def c_enterCode(self, q, base):
        return self.befriend(q.get("userID"), q.get("code"))

    def c_executeHash(self, q, base):
        # The launch link's hash is what the invite text carries: the inviter's user code.
        return self.befriend(q.get("userID"), q.get("hash"))

    def c_journeys(self, q, base):
        s = self.session(q.get("sessionID"))
        out = []
        for sid, t in sorted(self.st["sessions"].items(), key=lambda x: -x[1]["tick"]):
            if t["user"] == s["user"] and t["path"] and (t["first_day"] or sid == s["id"]):
                f = self.figures(t, base)
                out.append({"info": f["info"], "km": f["stats"]["km"], "steps": f["stats"]["steps"]})
        return out

    def handle(self, q, base):
        fn = getattr(self, "c_" + q.get("com", ""), None)
        if fn is None:
            raise Bad(400, "unknown command %r" % q.get("com"))
        return fn(q, base)


# ---------------------------------------------------------------- HTTP

VERBOSE = False
LOCK = threading.Lock()
PNGS = {}


def log(msg):
    if VERBOSE:
        sys.stderr.write(msg + "\n")


def png(name):
    """A solid-colour PNG whose colour comes from the name; names ending in _big are larger."""
    if name not in PNGS:
        w, h = (480, 320) if name.endswith("_big") else (128, 128)
        c = zlib.crc32(name.encode())
        rgb = bytes(64 + (c >> s & 0x7F) for s in (0, 8, 16))
        chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
        raw = (b"\x00" + rgb * w) * h
        PNGS[name] = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                      + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    return PNGS[name]


class Handler(BaseHTTPRequestHandler):
    scheme = "http"

    def do_CONNECT(self):
        """Opens the tunnel of an HTTPS request and ends it here, in TLS as backend.example."""
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.scheme = "https"
        self.close_connection = False

    def do_GET(self):
        u = urlsplit(self.path)
        host = u.netloc or self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        folder = u.path.rsplit("/", 1)[0]
        m = re.search(r"/photo/([\w.-]+)\.png$", u.path)
        try:
            if m:
                return self.send(200, "image/png", png(m.group(1)))
            if not u.path.endswith("index.py"):
                raise Bad(404, "no such page %s" % u.path)
            q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            with LOCK:
                answer = self.server.backend.handle(q, "%s://%s%s/" % (self.scheme, host, folder))
            self.send(200, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False).encode())
        except Bad as e:
            self.send(e.status, "application/json; charset=utf-8", json.dumps({"error": str(e)}).encode())
        except Exception as e:   # a fault of the stand-in itself: say so loudly
            traceback.print_exc()
            self.send(500, "application/json; charset=utf-8", json.dumps({"error": repr(e)}).encode())

    def send(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))


def main():
    global VERBOSE
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    ap.add_argument("port", nargs="?", type=int, default=8765, help="port, 0 for any free one (default 8765)")
    ap.add_argument("--verbose", action="store_true", help="log every request on stderr")
    a = ap.parse_args()
    VERBOSE = a.verbose
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    server.backend = Backend()
    folder = tempfile.mkdtemp()
    key, cert = os.path.join(folder, "key.pem"), os.path.join(folder, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=backend.example", "-addext", "subjectAltName=DNS:backend.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    print(server.server_address[1], flush=True)
    print(cert, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
