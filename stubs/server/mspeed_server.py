#!/usr/bin/env python3
"""Stand-in for the mSpeed backend (a DataSnap REST server, .../TMobileMethods/<Method>), which
cannot be had. It listens on 127.0.0.1 and answers the requests the app sends, from its own data
beside it: users.txt (users, passwords, control numbers) and structure.sql (the configuration the
app downloads). It grants no licence module: LicenseModule is always empty.

    python3 stubs/server/mspeed_server.py [port]        (default 8080)
"""
import base64
import hashlib
import json
import os
import sqlite3
import sys
import threading
import time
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
                fields = line.rstrip("\n").split("\t")
                symbol, password, control, user_id, index, name = fields[:6]
                users[symbol.lower()] = {"Symbol": symbol, "Password": password, "ControlNumber": control,
                                         "UserId": int(user_id), "Index": int(index), "Name": name,
                                         "ReportIndex": int(fields[6]) if len(fields) > 6 else None}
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
        self.DEVICES[self.headers.get("DeviceId", "")] = {"User": user["Symbol"], "Delivered": []}  # the user on the device, for Synchronize
        answer = {"Result": 1, "UserId": user["UserId"], "Index": user["Index"], "Symbol": user["Symbol"],
                  "Name": user["Name"], "Fingerprint": "user-" + user["Symbol"],
                  "LicenseApplication": [], "LicenseModule": []}
        if user["ReportIndex"] is not None:
            answer["reportIndex"] = user["ReportIndex"]
        return answer

    def method_ResetPassword(self, payload):
        user = self.user(payload)
        if user is None or str(payload.get("ControlNumber")) != user["ControlNumber"]:
            return {"Result": -1, "Message": "Wrong user name or control number"}
        if not payload.get("Password1") or payload.get("Password1") != payload.get("Password2"):
            return {"Result": -1, "Message": "The passwords differ"}
        user["Password"] = payload["Password1"]
        return {"Result": 1}

    def method_OnDemandReport(self, payload):
        self.server.stored.setdefault("OnDemandReport", []).append(payload)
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
        answer += self.messages_for(payload)
        answer += self.new_orders()
        return self.with_news(payload, answer)

    # what the stand-in holds for the device (services.json): the new orders of the user
    # logged in on it, each delivered once a login, told in a notification; a geofence event at a
    # geofence that has a report makes the device open that report.
    DEVICES = {}  # DeviceId -> the user of its last login and the orders delivered since

    with open(os.path.join(HERE, "services.json"), encoding="utf-8") as f:
        SERVICES = json.load(f)

    def new_orders(self):
        device = self.DEVICES.get(self.headers.get("DeviceId", ""), {"User": None, "Delivered": []})
        orders = [o for o in self.SERVICES["Orders"]
                  if o["User"] == device["User"] and o["OrderId"] not in device["Delivered"]]
        device["Delivered"].extend(o["OrderId"] for o in orders)
        return [dict(o, Command='INSERT OR REPLACE INTO "Orders"("OrderId", "Number", "Customer", "Address", "Phone", '
                        '"Latitude", "Longitude", "Amount") VALUES (:OrderId, :Number, :Customer, :Address, :Phone, '
                        ':Latitude, :Longitude, :Amount)') for o in orders]

    def with_news(self, payload, answer):
        result = {"Response": 1, "EndpointData": answer}
        numbers = [row["Number"] for row in answer if "OrderId" in row]
        if numbers:
            result["Notification"] = {"Title": "New orders", "Text": ", ".join(numbers)}
        reports = self.SERVICES["GeofenceReports"]
        for table in payload.get("Tables", []):
            for row in table["Data"]:
                if table["Table"] == "GeofenceEvent" and row.get("GeofenceCode") in reports:
                    result["Broadcast"] = {"android.intent.extra.KEY_EVENT": "REPORT", "DetailConfiguration": "",
                                           "DetailRequest": reports[row["GeofenceCode"]]}
        return result

    # the order's action sheet: map view points and the customer's notification
    DEPOT = {"latitude": 52.1657, "longitude": 20.9671, "label": "Depot"}

    def method_OrderMapView(self, payload):
        """The trace to the order (RemoteData of its Map view item): from the depot, half way, to the order."""
        lat, lon = float(payload["Latitude"]), float(payload["Longitude"])
        half = {"latitude": (self.DEPOT["latitude"] + lat) / 2, "longitude": (self.DEPOT["longitude"] + lon) / 2,
                "label": "Half way"}
        order = {"latitude": lat, "longitude": lon, "radius": 50.0, "label": payload["Number"]}
        return {"Response": 1, "mapView": [self.DEPOT, half, order]}

    def method_NotifyCustomer(self, payload):
        """The customer of the order is told that it is on its way: kept, and its count answered."""
        sent = self.server.__dict__.setdefault("notified", [])
        sent.append(payload)
        return {"Response": 1, "ToastMessage": "Order %s: %s notified (%d)" % (
            payload["Number"], payload["Phone"], sum(p["OrderId"] == payload["OrderId"] for p in sent))}

    # the stand-in data as a database (the dispatcher and printing read it), and printing
    def data(self):
        """The stand-in's data as the app gets it: the app's schema (src/main/sql/model.sql) with structure.sql run on it."""
        db = sqlite3.connect(":memory:")
        db.row_factory = sqlite3.Row
        for name in (os.path.join(HERE, "..", "..", "src", "main", "sql", "model.sql"), os.path.join(HERE, "structure.sql")):
            with open(name, encoding="utf-8") as f:
                db.executescript(f.read())
        return db

    def method_Print(self, payload):
        """PrintContent of the order that RemoteData names: header, its lines and the footer."""
        order = self.data().execute('SELECT * FROM "Orders" WHERE "OrderId" = ?', (payload.get("OrderId"),)).fetchone()
        if order is None:
            return {"Response": 0, "ErrorMessage": "No order %s" % payload.get("OrderId")}
        lines = "\n".join("%s: %s" % (k, order[k]) for k in ("Customer", "Address", "Phone"))
        with open(os.path.join(HERE, "..", "..", "src", "main", "res", "raw", "logo.png"), "rb") as f:
            logo = base64.b64encode(f.read()).decode()
        return {"Response": 1, "PrintContent": [
            {"Control": "logo", "content": logo},
            {"Control": "header", "Text": "Order " + order["Number"]},
            {"Control": "content", "Text": lines + "\nAmount: %.2f PLN" % order["Amount"]},
            {"Control": "footerlogo", "content": logo}]}

    # confirm arrival
    ARRIVALS = {}  # order number -> the request that confirmed the arrival, with its time

    def method_ConfirmArrival(self, payload):
        """Confirm arrival (a remote request of the order detail): a question first, re-posted with the
        answer. Yes records it and answers with a Command that changes the order on the device and a
        confirmation document; no, or an arrival already confirmed, is refused (Response 0)."""
        number = str(payload.get("Number", ""))
        if number in self.ARRIVALS:
            return {"Response": 0, "ErrorMessage": "The arrival for order %s was already confirmed at %s"
                    % (number, self.ARRIVALS[number]["Time"])}
        if payload.get("Negative") == 1:
            return {"Response": 0, "ErrorMessage": "The arrival for order %s was not confirmed" % number}
        if payload.get("Positive") != 1:
            return {"Response": 1, "DialogMessage": "Confirm the arrival at %s, %s (order %s)?"
                    % (payload.get("Customer"), payload.get("Address"), number)}
        self.ARRIVALS[number] = dict(payload, Time=time.strftime("%Y-%m-%d %H:%M:%S"))
        document = ("Arrival confirmation\nOrder: %s\nCustomer: %s\nAddress: %s\nUser: %s\nDevice: %s\nTime: %s\n"
                    % (number, payload.get("Customer"), payload.get("Address"), payload.get("UserId"),
                       payload.get("DeviceId"), self.ARRIVALS[number]["Time"]))
        return {"Response": 1, "Command": 'UPDATE "Orders" SET "State" = :State WHERE "OrderId" = :OrderId',
                "OrderId": payload.get("OrderId"), "State": "Arrived",
                "FileBase64": base64.b64encode(document.encode()).decode(), "FileBase64Extension": "txt"}

    # reports. SaveReport stores a report saved online and answers with a receipt that its
    # Command writes locally and the tab to go to (a vehicle over its service limit first gets one more
    # question, ReportData); ReportBarcode checks a scanned code against the order
    # the report is about (CustomData: the order's number).
    SERVICE_KM = 100000

    def method_SaveReport(self, payload):
        answers = payload.get("ReportData", [])
        odometer = [a.get("Value") for a in answers if a.get("QuestionIndex") == 201]
        if odometer and not str(odometer[0] or "").isdigit():
            return {"Response": 0, "ErrorMessage": "The odometer reading is missing"}
        booked = [a.get("Value") for a in answers if a.get("QuestionIndex") == 203 and a.get("Value")]
        if odometer and int(odometer[0]) >= self.SERVICE_KM and not booked:
            # due for service: one more question, the workshop date, before the check is taken
            return {"Response": 0, "ErrorMessage": "The vehicle is due for its %d km service" % self.SERVICE_KM,
                    "ReportData": [{"ReportQuestionId": 203, "ReportIndex": 2, "QuestionIndex": 203, "OrdinalNumber": 3,
                                    "QuestionType": 1, "Required": 1, "Text": "Workshop booked for (date)"}]}
        reports = self.server.stored.setdefault("Report", [])
        reports.append(payload)
        return {"Response": 1, "ReportIndex": payload.get("ReportIndex"),
                "Receipt": "R/%s/%d/%d" % (payload.get("Index"), payload.get("ReportIndex"), len(reports)),
                "Command": 'INSERT INTO "ReportReceipt" VALUES (:ReportIndex, :Receipt, datetime(\'now\'))',
                "NextTab": "DesktopTab"}

    def method_ReportBarcode(self, payload):
        if str(payload.get("Barcode", "")).strip() != payload.get("CustomData"):
            return {"Response": 0, "ErrorMessage": "%s is not the label of order %s" % (payload.get("Barcode"), payload.get("CustomData"))}
        self.server.stored.setdefault("ReportBarcode", []).append(payload)
        return {"Response": 1}


    # messages. messages.json holds the messages the stand-in has (From / To: a user symbol or
    # "office"); a message's Index is its place there + 1. A Synchronize pass keeps the messages the device
    # wrote (Message rows of the sent mailbox, written by the user of the pass's Fingerprint) for their
    # addressee: the author of the message replied to (the row's Index), else the office. Its answer brings
    # the user every message addressed to them, with its attachments, as bind queries into the inbox.
    MAIL_INBOX, MAIL_SENT = 1501, 1502

    def messages(self):
        if not hasattr(self.server, "messages"):
            with open(os.path.join(HERE, "messages.json"), encoding="utf-8") as f:
                self.server.messages = json.load(f)
        return self.server.messages

    def messages_for(self, payload):
        messages = self.messages()
        user = next((u for u in self.server.users.values()
                     if "user-" + u["Symbol"] == payload.get("Fingerprint")), None)
        if user is None:
            return []
        for table in payload.get("Tables", []):
            for row in table["Data"] if table["Table"] == "Message" else []:
                if row.get("MailboxId") == self.MAIL_SENT:
                    index = row.get("Index")
                    to = messages[index - 1]["From"] if isinstance(index, int) and 0 < index <= len(messages) else "office"
                    messages.append({"From": user["Symbol"], "To": to, "Subject": row.get("Subject", ""),
                                     "Body": row.get("Body", ""), "CreateDate": row.get("CreateDate", "")})
        commands = []
        for index, message in enumerate(messages, 1):
            if message["To"] != user["Symbol"]:
                continue
            sender = self.server.users.get(message["From"], {"Name": "Office"})["Name"]
            commands.append({"Command": 'SELECT "MailboxId", "Index", "Subject", "Body", "Sender", "CreateDate" '
                                        'FROM "Message" WHERE "MailboxId" = :MailboxId AND "Index" = :Index',
                             "MailboxId": self.MAIL_INBOX, "Index": index, "Subject": message["Subject"],
                             "Body": message["Body"], "Sender": sender, "CreateDate": message["CreateDate"]})
            for attachment in message.get("Attachments", []):
                commands.append({"Command": 'INSERT INTO "MessageAttachment"("MessageId", "FileName", "Extension", "Attachment") '
                                            'SELECT m."MessageId", :FileName, :Extension, :Attachment FROM "Message" m '
                                            'WHERE m."MailboxId" = :MailboxId AND m."Index" = :Index AND NOT EXISTS (SELECT 1 '
                                            'FROM "MessageAttachment" a WHERE a."MessageId" = m."MessageId" AND a."FileName" = :FileName)',
                                 "MailboxId": self.MAIL_INBOX, "Index": index, "FileName": attachment["FileName"],
                                 "Extension": os.path.splitext(attachment["FileName"])[1][1:],
                                 "Attachment": base64.b64encode(attachment["Text"].encode()).decode()})
        return commands

    # the warehouse scanners (BarcodeScannerTab, InventoryScannerTab) post their warehouseData (the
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

    # the dispatcher, answered from the stand-in's own data (structure.sql: Orders, DispatchDriver,
    # Dispatch, through data()).
    def method_Dispatcher(self, payload):
        """DispatcherData for RequestDate (yyyyMMdd): a header row, then a row a driver with the orders of the day;
        the answers of the menu report (ReportData, question 1600) filter the drivers by name."""
        date = str(payload.get("RequestDate", ""))
        name = "".join(str(a.get("Value") or "") for a in payload.get("ReportData", []) if a.get("QuestionIndex") == 1600)
        rows = self.data().execute(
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
        row = self.data().execute(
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
