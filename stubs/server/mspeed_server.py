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

    # issue 16: the dispatcher, answered from the stand-in's own data (structure.sql: Orders, DispatchDriver,
    # Dispatch) loaded into an in-memory database; statements on the app's own tables are skipped there.
    def dispatch_data(self):
        if getattr(self.server, "dispatch_db", None) is None:
            import sqlite3
            db, statement = sqlite3.connect(":memory:", check_same_thread=False), ""
            with open(os.path.join(HERE, "structure.sql"), encoding="utf-8") as f:
                for line in f:
                    statement += line
                    if sqlite3.complete_statement(statement):
                        try:
                            db.execute(statement)
                        except sqlite3.Error:
                            pass
                        statement = ""
            self.server.dispatch_db = db
        return self.server.dispatch_db

    def method_Dispatcher(self, payload):
        """DispatcherData for RequestDate (yyyyMMdd): a header row, then a row a driver with the orders of the day;
        the answers of the menu report (ReportData, question 1600) filter the drivers by name."""
        date = str(payload.get("RequestDate", ""))
        name = "".join(str(a.get("Value") or "") for a in payload.get("ReportData", []) if a.get("QuestionIndex") == 1600)
        rows = self.dispatch_data().execute(
            'SELECT d."DispatchId", d."DriverId", r."Name", d."DispatchTime", o."OrderId", o."Number", o."Customer" '
            'FROM "Dispatch" d JOIN "DispatchDriver" r USING ("DriverId") JOIN "Orders" o USING ("OrderId") '
            'WHERE d."DispatchDate" = ? AND instr(lower(r."Name"), lower(?)) > 0 ORDER BY r."Name", d."DispatchTime"',
            (date, name)).fetchall()
        header = {"Tag": 0, "Header": 1, "Header00Text": "-".join((date[:4], date[4:6], date[6:])),
                  "Footer00Text": "Driver", "HeaderResourceLayout00Color": "#BBDEFB"}
        drivers, stops = {}, {}
        for dispatch_id, driver_id, name, time, order_id, number, customer in rows:
            row = drivers.setdefault(driver_id, {"Tag": driver_id, "Header": 0, "Header00Text": name,
                                                 "RemoteUrl": self.server.base() + "DispatcherDetail"})
            stops[driver_id] = stops.get(driver_id, 0) + 1
            cell = "%02d" % stops[driver_id]
            header["Header%sText" % cell] = "Stop %d" % stops[driver_id]
            row.update({"Header%sText" % cell: time + " " + number, "Footer%sText" % cell: customer,
                        "Header%sRequest" % cell: dispatch_id, "Header%sIndex" % cell: order_id,
                        "Footer%sRequest" % cell: dispatch_id, "Footer%sIndex" % cell: order_id})
        return {"Response": 1, "DispatcherData": [header] + list(drivers.values())}

    def method_DispatcherDetail(self, payload):
        """The composite detail (DetailInformationTab) of the dispatch the tapped cell names in Request."""
        row = self.dispatch_data().execute(
            'SELECT o."Number", r."Name", o."Customer", o."Address", d."DispatchDate", d."DispatchTime" '
            'FROM "Dispatch" d JOIN "DispatchDriver" r USING ("DriverId") JOIN "Orders" o USING ("OrderId") '
            'WHERE d."DispatchId" = ?', (payload.get("Request"),)).fetchone()
        if row is None:
            return {"Response": 0}
        label = lambda text: json.dumps({"class": "Label", "Text": text})
        return {"DetailInformationLabel": json.dumps({"Text": row[0]}), "Driver": label("Driver: " + row[1]),
                "Customer": label(row[2]), "Address": label(row[3]), "Time": label("%s-%s-%s %s" % (row[4][:4], row[4][4:6], row[4][6:], row[5])),
                "DetailTarget": "DetailInformationTab"}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = Server(port)
    sys.stderr.write("mspeed-server: listening on %s\n" % server.base())
    server.serve_forever()


if __name__ == "__main__":
    main()
