#!/usr/bin/env python3
"""Stand-in for the mSpeed backend (a DataSnap REST server, .../TMobileMethods/<Method>), which
cannot be had. It listens on 127.0.0.1 and answers the requests the app sends, from its own data
beside it: users.txt (users, passwords, control numbers) and structure.sql (the configuration the
app downloads). It grants no licence module: LicenseModule is always empty.

    python3 stubs/server/mspeed_server.py [port]        (default 8080)
"""
import hashlib
import json
import os
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PATH = "/mspeed.dll/datasnap/rest/TMobileMethods/"
# endpoint types: R.integer.*_ENDPOINT of the app
ENDPOINTS = {"Configuration": 1, "Salt": 2, "Authenticate": 3, "ResetPassword": 4, "OnDemandReport": 5, "Synchronize": 6}
STRUCTURE_VERSION = 1


def load_users():
    users = {}
    with open(os.path.join(HERE, "users.txt"), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                symbol, password, control, user_id, index, name = line.rstrip("\n").split("\t")
                users[symbol.lower()] = {"Symbol": symbol, "Password": password, "ControlNumber": control,
                                         "UserId": int(user_id), "Index": int(index), "Name": name}
    return users


def password_hash(password, salt):
    """The hash LoginHelper.hashPassword computes: sha1(password) + {salt}, 5000 rounds of sha512."""
    p = (hashlib.sha1(password.encode()).hexdigest() + "{" + salt + "}").encode()
    d = hashlib.sha512(p).digest()
    for _ in range(4998):
        d = hashlib.sha512(d + p).digest()
    return hashlib.sha512(d + p).hexdigest()


def salt_of(user):
    return hashlib.sha1(("salt:" + user["Symbol"]).encode()).hexdigest()[:16]


def body_json(raw):
    """Bodies come as raw JSON, percent-encoded JSON, or a form field data=<percent-encoded JSON>."""
    text = raw.decode("utf-8", "replace").strip()
    if text.startswith("data="):
        text = urllib.parse.parse_qs(text, keep_blank_values=True)["data"][0]
    elif text.startswith("%7B"):
        text = urllib.parse.unquote(text)
    return json.loads(text) if text else {}


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port):
        super().__init__(("127.0.0.1", port), Handler)
        self.users = load_users()
        self.lock = threading.Lock()
        self.stored = {}  # table name -> rows the app's data service sent

    def base(self):
        return "http://127.0.0.1:%d%s" % (self.server_address[1], PATH)


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        method = self.path.split("?")[0].rsplit("/", 1)[-1]
        payload = body_json(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        with self.server.lock:
            answer = getattr(self, "method_" + method, self.method_unknown)(payload)
        data = json.dumps(answer, separators=(",", ":")).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("mspeed-server: " + fmt % args + "\n")

    def method_unknown(self, payload):
        return {"Response": 0, "ErrorMessage": "Unknown method " + self.path}

    def method_DescribeServer(self, payload):
        return {"Endpoint": [{"EndpointType": t, "Endpoint": self.server.base() + name, "Fingerprint": "fp-" + name,
                              "VerifyHost": 0, "Active": 1} for name, t in ENDPOINTS.items()]}

    def method_Configuration(self, payload):
        with open(os.path.join(HERE, "structure.sql"), encoding="utf-8") as f:
            return {"Structure": [{"DatabaseVersion": STRUCTURE_VERSION, "Command": f.read()}]}

    def user(self, payload):
        return self.server.users.get(str(payload.get("Username", "")).lower())

    def method_Salt(self, payload):
        user = self.user(payload)
        if user is None:
            return {"Result": -1, "Message": "Unknown user"}
        return {"Result": 1, "salt": salt_of(user)}

    def method_Authenticate(self, payload):
        user = self.user(payload)
        if user is None or payload.get("Password") != password_hash(user["Password"], salt_of(user)):
            return {"Result": -1, "Message": "Wrong user name or password"}
        return {"Result": 1, "UserId": user["UserId"], "Index": user["Index"], "Symbol": user["Symbol"],
                "Name": user["Name"], "Fingerprint": "user-" + user["Symbol"],
                "LicenseApplication": [], "LicenseModule": []}

    def method_ResetPassword(self, payload):
        user = self.user(payload)
        if user is None or str(payload.get("ControlNumber")) != user["ControlNumber"]:
            return {"Result": -1, "Message": "Wrong user name or control number"}
        if not payload.get("Password1") or payload.get("Password1") != payload.get("Password2"):
            return {"Result": -1, "Message": "The passwords differ"}
        user["Password"] = payload["Password1"]
        return {"Result": 1}

    def method_OnDemandReport(self, payload):
        return {"Response": 1}

    def method_Synchronize(self, payload):
        """Waiting rows of the app's data service: each is stored, and acknowledged by a bind query
        that lowers its CommitState by what was received."""
        answer = []
        for table in payload.get("Tables", []):
            for row in table["Data"]:
                self.server.stored.setdefault(table["Table"], []).append(row)
                answer.append({"Command": 'SELECT "CommitState" FROM "%s" WHERE rowid = :RowId' % table["Table"],
                               "RowId": row["RowId"], "CommitState": row["CommitState"]})
        return {"Response": 1, "EndpointData": answer}

    # issue 17: the warehouse scanners (BarcodeScannerTab, InventoryScannerTab) post their warehouseData (the
    # endpoint, barcode, requestCode and what the previous answer kept) to these methods; the answers come from
    # scanner.json (routes, hub gates, parcels, anomalies) and what was scanned, which the stand-in keeps.
    with open(os.path.join(HERE, "scanner.json"), encoding="utf-8") as f:
        SCANNER = json.load(f)
    route_passes = {}  # route -> {"scanned": [...], "measured": {barcode: dimensions}, "anomalies": [...]}
    inventories = []   # {"counts": {barcode: scans}, "closed": bool}; the inventory number is its index + 1

    @staticmethod
    def scanner_page(state, text, next_code, **more):
        answer = {"response": 1, "htmlContent": "<html><body><p>%s</p></body></html>" % text,
                  "warehouseData": dict(state, requestCode=next_code)}
        answer.update(more)
        return answer

    def method_WarehouseScan(self, payload):
        """Route and hub scanning (BarcodeScannerFragment's request codes: WELCOME 1, ROUTE 2, HUB_GATE 3,
        PACKAGE_SCAN 4, PACKAGE_ANOMALY 6, PACKAGE_PARAMETRISATION_CHECK 8, PACKAGE_PARAMETRISATION 9,
        ROUTE_CLOSE 10)."""
        data, code = self.SCANNER, payload.get("requestCode")
        barcode = str(payload.get("barcode", "")).strip().upper()
        state = {"endpoint": payload.get("endpoint"), "route": payload.get("route")}
        page = lambda text, next_code, **more: self.scanner_page(state, text, next_code, **more)
        close = {"Text": "Close the route", "Visible": 1}
        if code == 1:
            return page("Scan the route card", 2, closeButton={"Visible": 0})
        if code == 2:
            if barcode not in data["routes"]:
                return {"response": 0, "ErrorMessage": "Unknown route " + barcode}
            state["route"] = barcode
            self.route_passes[barcode] = {"scanned": [], "measured": {}, "anomalies": []}
            return page("Route %s (%s): %d parcels. Scan the hub gate" % (
                barcode, data["routes"][barcode]["name"], len(data["routes"][barcode]["parcels"])), 3)
        route, work = data["routes"].get(state["route"]), self.route_passes.get(state["route"])
        if route is None or work is None:
            return page("Scan the route card", 2)
        counted = lambda: "%d of %d parcels of route %s" % (len(work["scanned"]), len(route["parcels"]), state["route"])
        if code == 3:
            if barcode not in data["gates"]:
                return {"response": 0, "ErrorMessage": "Unknown hub gate " + barcode}
            return page("%s: scan the parcels of route %s" % (data["gates"][barcode], state["route"]), 4, closeButton=close)
        if code == 4:
            if barcode not in route["parcels"]:
                anomaly = dict(state, barcode=barcode, redirect="ScannerAnomalyTab", backFragment="BarcodeScannerTab",
                               requestCode=6, title={"Text": "Anomaly of parcel " + barcode}, anomaly=data["anomalies"])
                return {"response": 1, "warehouseData": dict(state, requestCode=4), "toolboxData": {
                    "title": {"Text": "Parcel " + barcode},
                    "info": {"class": "Label", "Text": "Parcel %s is not on route %s" % (barcode, state["route"])},
                    "anomaly": {"class": "Button", "Text": "Report an anomaly", "warehouseData": anomaly}}}
            if data["parcels"].get(barcode) is None and barcode not in work["measured"]:
                measure = dict(state, barcode=barcode, backFragment="BarcodeScannerTab",
                               title={"Text": "Measure parcel " + barcode})
                return dict(measure, response=1, redirect="ScannerParametrisationTab",
                            warehouseData=dict(state, barcode=barcode, requestCode=8))
            if barcode in work["scanned"]:
                return page("Parcel %s was already scanned: %s" % (barcode, counted()), 4,
                            snackbarMessage="Parcel %s was already scanned" % barcode)
            work["scanned"].append(barcode)
            return page("Parcel %s scanned: %s" % (barcode, counted()), 4, closeButton=close)
        if code == 8:
            size = [payload.get(name) for name in ("length", "width", "height", "weight")]
            if not all(isinstance(value, (int, float)) and value > 0 for value in size):
                return {"response": 0, "ErrorMessage": "Give the length, width, height and weight of the parcel"}
            if size[3] > data["maxWeight"]:
                return {"response": 0, "ErrorMessage": "A parcel weighs at most %g kg" % data["maxWeight"]}
            work["measured"][barcode] = size
            if barcode not in work["scanned"]:
                work["scanned"].append(barcode)
            return {"response": 1}
        if code == 9:
            size = work["measured"].get(barcode)
            if size is None:
                return page("Parcel %s was not measured: scan it again" % barcode, 4, closeButton=close)
            return page("Parcel %s measured %g x %g x %g cm, %g kg: %s" % tuple([barcode] + size + [counted()]), 4,
                        closeButton=close)
        if code == 6:
            anomaly = payload.get("anomaly") if isinstance(payload.get("anomaly"), dict) else {}
            work["anomalies"].append({"barcode": barcode, "anomaly": anomaly.get("code"),
                                      "description": payload.get("anomalyDescription", "")})
            return page("Anomaly %s (%s) reported for parcel %s: %s" % (
                anomaly.get("code"), payload.get("anomalyDescription", ""), barcode, counted()), 4, closeButton=close)
        if code == 10:
            missing = [p for p in route["parcels"] if p not in work["scanned"]]
            if missing and not payload.get("positive"):
                if payload.get("negative"):
                    return page("Route %s stays open: %s" % (state["route"], counted()), 4, closeButton=close)
                return {"response": 1, "warehouseData": dict(state, requestCode=10), "dialogMessage": "%d parcels of "
                        "route %s are missing (%s). Close the route?" % (len(missing), state["route"], ", ".join(missing))}
            text = "Route %s closed: %d of %d parcels scanned, missing: %s, anomalies: %d" % (state["route"], len(
                work["scanned"]), len(route["parcels"]), ", ".join(missing) or "none", len(work["anomalies"]))
            state["route"] = None
            return page(text, 2, closeButton={"Visible": 0})
        return {"response": 0, "ErrorMessage": "Unknown request code %s" % code}

    def method_InventoryScan(self, payload):
        """Inventory counting (InventoryScannerFragment's request codes: WELCOME 1, ADD_INVENTORY 2,
        CLOSE_INVENTORY 3, PACKAGE_SCAN 4)."""
        code, number = payload.get("requestCode"), payload.get("inventory")
        barcode = str(payload.get("barcode", "")).strip().upper()
        inventory = self.inventories[number - 1] if isinstance(number, int) and 0 < number <= len(self.inventories) else None
        add, close = {"Text": "Add an inventory", "Visible": 1}, {"Text": "Close the inventory", "Visible": 1}
        state = {"endpoint": payload.get("endpoint")}
        if code == 2:
            self.inventories.append({"counts": {}, "closed": False})
            state["inventory"] = len(self.inventories)
            return self.scanner_page(state, "Inventory %d: scan the parcels" % len(self.inventories), 4,
                                     addInventoryButton={"Visible": 0}, closeButton=close)
        if inventory is None or inventory["closed"] or code == 1:
            return self.scanner_page(state, "No inventory is open: add one to count the parcels", 4,
                                     addInventoryButton=add, closeButton={"Visible": 0})
        state["inventory"] = number
        counts = inventory["counts"]
        unknown = [p for p in counts if p not in self.SCANNER["parcels"]]
        summary = lambda: "%d parcels, %d scans, %d unknown (%s)" % (
            len(counts), sum(counts.values()), len(unknown), ", ".join("%s x%d" % item for item in counts.items()))
        if code == 3:
            inventory["closed"] = True
            return self.scanner_page({"endpoint": state["endpoint"]}, "Inventory %d closed: %s" % (number, summary()), 4,
                                     addInventoryButton=add, closeButton={"Visible": 0})
        if code == 4 and barcode:
            counts[barcode] = counts.get(barcode, 0) + 1
            if barcode not in self.SCANNER["parcels"] and barcode not in unknown:
                unknown.append(barcode)
            return self.scanner_page(state, "Inventory %d: %s" % (number, summary()), 4, closeButton=close)
        return {"response": 0, "ErrorMessage": "Unknown request code %s" % code}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = Server(port)
    sys.stderr.write("mspeed-server: listening on %s\n" % server.base())
    server.serve_forever()


if __name__ == "__main__":
    main()
