-- Data of the stand-in server: the structure command that the app downloads from the configuration
-- endpoint (DatabaseVersion 1) and runs with DatabaseHelper.executeCommand (statements split on ';').
-- It fills the screen configuration (desktop tiles, drawer, lists, actions, settings), the
-- languages, mobile operators and global settings that the login screen shows, and demo orders.

CREATE TABLE IF NOT EXISTS "Orders"("OrderId" INTEGER PRIMARY KEY, "Number" TEXT, "Customer" TEXT,
    "Address" TEXT, "Phone" TEXT, "Latitude" REAL, "Longitude" REAL, "Amount" REAL);
DELETE FROM "Orders";
INSERT INTO "Orders" VALUES
    (1, 'ZL/0001', 'Alfa Sp. z o.o.', 'Warszawa, Marszalkowska 1', '+48600100200', 52.2297, 21.0122, 120.5),
    (2, 'ZL/0002', 'Beta S.A.', 'Krakow, Rynek Glowny 2', '+48600100300', 50.0614, 19.9366, 80.0),
    (3, 'ZL/0003', 'Gamma s.c.', 'Gdansk, Dluga 3', '+48600100400', 54.3520, 18.6466, 42.0);

UPDATE "DatabaseLanguage" SET "Active" = CASE WHEN "DatabaseLanguageId" = 1 THEN 1 ELSE 0 END;
INSERT OR REPLACE INTO "MobileOperator"("MobileOperatorId", "Name", "Active", "Selected") VALUES
    (1, 'Orange', 1, 1), (2, 'Play', 1, 0), (3, 'Plus', 1, 0), (4, 'T-Mobile', 1, 0);
UPDATE "GlobalSettings" SET "Value" = '{"UserId":-1,"UsernameKeyboard":1,"PasswordKeyboard":4,"OperatorVisible":true}'
    WHERE "UserId" = -1;

DELETE FROM "Configuration";
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    -- desktop (DESKTOP_CONFIGURATION, DESKTOP_CONFIGURATION_TYPE): one row a tile
    (1, 1, 1, 'Desktop',
     'SELECT 100 AS "Tag", ''Orders'' AS "Text", ''{"backgroundColor":"#1E88E5"}'' AS "IconDefinition",
             (SELECT count(*) FROM "Orders") AS "Badge", ''{"Text":"Desktop"}'' AS "ItemLabel"
      UNION ALL SELECT 101, ''Messages'', ''{"backgroundColor":"#43A047"}'', NULL, ''{"Text":"Desktop"}''
      UNION ALL SELECT 102, ''Settings'', ''{"backgroundColor":"#757575"}'', NULL, ''{"Text":"Desktop"}'''),
    -- drawer (MULTI_VIEW_CONFIGURATION, NAVIGATION_VIEW_CONFIGURATION_TYPE)
    (2, 4, 1, 'Drawer',
     'SELECT ''{"Text":"mSpeed"}'' AS "Detail",
             ''[{"Text":"Orders","Tag":100,"IconText":"O"},{"Text":"Settings","Tag":102,"IconText":"S"}]'' AS "Items"'),
    -- tile and drawer actions (tag, DETAIL_CONFIGURATION_TYPE)
    (100, 2, 1, 'Orders', 'SELECT 2 AS "Response", ''DetailTab1'' AS "DetailTarget"'),
    (101, 2, 1, 'Messages', 'SELECT 2 AS "Response", ''MessageTab'' AS "DetailTarget"'),
    (102, 2, 1, 'Settings', 'SELECT 2 AS "Response", ''ConfigurationTab'' AS "DetailTarget"'),
    -- the orders list (DetailTab1 = request 3, LIST_CONFIGURATION_TYPE)
    (3, 3, 1, 'Orders list',
     'SELECT "OrderId" AS "Tag", "Number" AS "Text", "Customer" AS "Detail1", "Address" AS "Detail2",
             printf(''%.2f PLN'', "Amount") AS "Detail3", ''{"Text":"Orders"}'' AS "ListItem",
             ''{"ItemClick":1,"SearchMode":1,"NextTab":"DetailInformationTab","NextTabTag":300}'' AS "Configuration"
      FROM "Orders" ORDER BY "OrderId"'),
    -- settings screen (SETTINGS_CONFIGURATION, DETAIL_CONFIGURATION_TYPE)
    (17, 2, 1, 'Settings',
     'SELECT "DictionaryId", "TextId", "DetailTextId", "Enum", "Value", "ReadOnly", "Configuration",
             ''{"Text":"Settings"}'' AS "ConfigurationLabel"
      FROM "SystemConfiguration" WHERE "Visible" = 1 ORDER BY "OrdinalNumber"'),
    -- an order's detail (DetailInformationTab, NextTabTag 300 of the orders list): one column an element,
    -- labels of the order (Detail1) and buttons whose tags are the configuration rows of the order's screens
    -- (301-309 actions and the detail scanner, 310-314 delivery screens, 320 report, 330 anomaly, 340 print)
    (300, 2, 1, 'Order detail',
     'SELECT json_object(''class'', ''Label'', ''Text'', "Number") AS "DetailInformationLabel",
             json_object(''class'', ''Label'', ''Text'', "Customer") AS "Customer",
             json_object(''class'', ''Label'', ''Text'', "Address") AS "Address",
             json_object(''class'', ''Label'', ''Text'', "Phone") AS "Phone",
             json_object(''class'', ''Label'', ''Text'', printf(''%.2f PLN'', "Amount")) AS "Amount",
             json_object(''class'', ''Button'', ''Text'', ''Confirm arrival'', ''Tag'', 301) AS "ConfirmArrival",
             json_object(''class'', ''Button'', ''Text'', ''Scan the order'', ''Tag'', 302) AS "DetailScanner",
             json_object(''class'', ''Button'', ''Text'', ''Proof of delivery'', ''Tag'', 310) AS "ProofOfDelivery",
             json_object(''class'', ''Button'', ''Text'', ''Cash on delivery'', ''Tag'', 311) AS "CashOnDelivery",
             json_object(''class'', ''Button'', ''Text'', ''Return of pallets'', ''Tag'', 312) AS "ReturnOfPallets",
             json_object(''class'', ''Button'', ''Text'', ''Return of service'', ''Tag'', 313) AS "ReturnOfService",
             json_object(''class'', ''Button'', ''Text'', ''Attachments'', ''Tag'', 314) AS "Attachments",
             json_object(''class'', ''Button'', ''Text'', ''Delivery report'', ''Tag'', 320) AS "Report",
             json_object(''class'', ''Button'', ''Text'', ''Anomaly'', ''Tag'', 330) AS "Anomaly",
             json_object(''class'', ''Button'', ''Text'', ''Print'', ''Tag'', 340) AS "Print"
      FROM "Orders" WHERE "OrderId" = :Detail1');


-- issue 16: dispatcher (tile 1600, screen 1610) and vehicle handover (tile 1601, screens 1620-1641).
-- The stand-in answers the dispatcher from Orders, DispatchDriver and Dispatch (dates relative to today),
-- a handover is kept as a draft (Confirmed 0) from screen to screen and, once confirmed, waits for the data
-- service (CommitState 1).
CREATE TABLE IF NOT EXISTS "DispatchDriver"("DriverId" INTEGER PRIMARY KEY, "Name" TEXT);
INSERT OR REPLACE INTO "DispatchDriver" VALUES (1, 'Jan Nowak'), (2, 'Anna Wisniewska');
CREATE TABLE IF NOT EXISTS "Dispatch"("DispatchId" INTEGER PRIMARY KEY, "OrderId" INTEGER, "DriverId" INTEGER,
    "DispatchDate" TEXT, "DispatchTime" TEXT);
DELETE FROM "Dispatch";
INSERT INTO "Dispatch" VALUES
    (1, 1, 1, strftime('%Y%m%d', 'now', 'localtime', '-3 days'), '08:00'),
    (2, 2, 1, strftime('%Y%m%d', 'now', 'localtime', '-3 days'), '11:30'),
    (3, 3, 2, strftime('%Y%m%d', 'now', 'localtime', '-3 days'), '09:15'),
    (4, 3, 1, strftime('%Y%m%d', 'now', 'localtime', '-2 days'), '10:00'),
    (5, 1, 2, strftime('%Y%m%d', 'now', 'localtime', '-2 days'), '14:00');
CREATE TABLE IF NOT EXISTS "VehicleHandover"("VehicleHandoverId" INTEGER PRIMARY KEY, "Fingerprint" TEXT,
    "VinNumber" TEXT, "BrandId" INTEGER, "Brand" TEXT, "ModelId" INTEGER, "Model" TEXT, "WaypointDate" TEXT,
    "WaypointTime" TEXT, "ConfirmDate" TEXT, "ConfirmTime" TEXT, "Memo" TEXT, "Confirmed" INTEGER DEFAULT 0,
    "CommitState" INTEGER DEFAULT 0);
INSERT OR REPLACE INTO "Manual"("ManualId", "Index", "Name", "Attachment", "AttachmentExtension") VALUES
    (1600, 1600, 'Vehicle manual', 'JVBERi0xLjQKMSAwIG9iago8PC9UeXBlL0NhdGFsb2cvUGFnZXMgMiAwIFI+PgplbmRvYmoKMiAwIG9iago8PC9UeXBlL1BhZ2VzL0tpZHNbMyAwIFJdL0NvdW50IDE+PgplbmRvYmoKMyAwIG9iago8PC9UeXBlL1BhZ2UvUGFyZW50IDIgMCBSL01lZGlhQm94WzAgMCAzMDAgMTAwXS9Db250ZW50cyA0IDAgUi9SZXNvdXJjZXM8PC9Gb250PDwvRjEgNSAwIFI+Pj4+Pj4KZW5kb2JqCjQgMCBvYmoKPDwvTGVuZ3RoIDQ0Pj5zdHJlYW0KQlQgL0YxIDE4IFRmIDIwIDQwIFRkIChWZWhpY2xlIG1hbnVhbCkgVGogRVQKZW5kc3RyZWFtCmVuZG9iago1IDAgb2JqCjw8L1R5cGUvRm9udC9TdWJ0eXBlL1R5cGUxL0Jhc2VGb250L0hlbHZldGljYT4+CmVuZG9iagp4cmVmCjAgNgowMDAwMDAwMDAwIDY1NTM1IGYgCjAwMDAwMDAwMDkgMDAwMDAgbiAKMDAwMDAwMDA1NCAwMDAwMCBuIAowMDAwMDAwMTA1IDAwMDAwIG4gCjAwMDAwMDAyMTcgMDAwMDAgbiAKMDAwMDAwMDMwOCAwMDAwMCBuIAp0cmFpbGVyCjw8L1NpemUgNi9Sb290IDEgMCBSPj4Kc3RhcnR4cmVmCjM3MQolJUVPRgo=', 'pdf');
INSERT OR REPLACE INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    (1, 1, 1600, 'The scanned VIN differs from the VIN of the vehicle'),
    (1, 1, 1602, 'Dispatcher filter'), (1, 1, 1603, 'Driver name'), (1, 1, 1604, 'Filter the drivers');
-- the menu report of the dispatcher toolbar (report 1600): its answers become the filter of the next request
INSERT OR REPLACE INTO "Report"("ReportId", "Index", "Code", "Version", "DictionaryId", "TextId", "TemporaryStore",
    "SaveState", "Attribute") VALUES (1600, 1600, 'DISPATCHER_FILTER', '1', 1, 1602, 0, 1, '');
INSERT OR REPLACE INTO "ReportQuestion"("ReportQuestionId", "ReportIndex", "QuestionIndex", "OrdinalNumber",
    "QuestionType", "Required", "Attribute", "DictionaryId", "TextId") VALUES (1600, 1600, 1600, 1, 1, 0, '{}', 1, 1603);
UPDATE "Configuration" SET "Sql" = "Sql" || ' UNION ALL SELECT 1600, ''Dispatcher'', ''{"backgroundColor":"#8E24AA"}'', NULL, ''{"Text":"Desktop"}''
      UNION ALL SELECT 1601, ''Vehicle handover'', ''{"backgroundColor":"#F4511E"}'', NULL, ''{"Text":"Desktop"}'''
    WHERE "Request" = 1 AND "RequestType" = 1;
INSERT OR REPLACE INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (1600, 2, 1, 'Dispatcher', 'SELECT 2 AS "Response", ''DispatcherTab'' AS "DetailTarget", 1610 AS "DetailRequest"'),
    -- the remote request of the dispatcher: the Dispatcher method beside the data service endpoint
    (1610, 2, 1, 'Dispatcher request',
     'SELECT 5 AS "Response", 1610 AS "RemoteRequest", 2 AS "RemoteRequestType",
             replace("Endpoint", ''Synchronize'', ''Dispatcher'') AS "RemoteUrl" FROM "Endpoint" WHERE "EndpointType" = 6'),
    -- the toolbar menu (TOOLBAR_MENU_CONFIGURATION_TYPE) of the dispatcher only: the menu report (POPUP_REPORT_EXECUTE)
    (1603, 7, 1, 'Dispatcher menu',
     'SELECT ''[{"dictionary":1,"text":1604,"PopupItem":3,"Data":1600,"CustomData":"SELECT 1 AS \"Value\""}]'' AS "Item"
      WHERE :ActiveTab = ''DispatcherTab'''),
    (1601, 2, 1, 'Vehicle handover', 'SELECT 2 AS "Response", ''VehicleTab'' AS "DetailTarget", 1620 AS "DetailRequest"'),
    (1620, 2, 1, 'Vehicle',
     'SELECT ''{"Text":"Vehicle handover"}'' AS "VehicleLabel", ''{"Text":"VIN"}'' AS "VinLabel",
             ''{"Text":"Scan"}'' AS "VinScanner", ''{"Text":"Brand and model"}'' AS "BrandModelLabel",
             ''{"Tag":1621}'' AS "Brand", ''{"Tag":1622}'' AS "Model", ''{"Text":"Manual","Tag":1600}'' AS "OpenFileLabel",
             ''{"Text":"Date and time"}'' AS "WaypointDateTimeLabel", ''{"Text":"Next","Tag":1623}'' AS "VehicleContinueLabel"'),
    (1621, 8, 1, 'Vehicle brands',
     'SELECT 1 AS "ItemIndex", ''Volvo'' AS "ItemText" UNION ALL SELECT 2, ''Scania'' UNION ALL SELECT 3, ''MAN'''),
    (1622, 8, 1, 'Vehicle models of the brand',
     'SELECT "ItemIndex", "ItemText" FROM (SELECT 11 AS "ItemIndex", 1 AS "BrandId", ''FH16'' AS "ItemText"
      UNION ALL SELECT 12, 1, ''FM'' UNION ALL SELECT 21, 2, ''R 450'' UNION ALL SELECT 22, 2, ''S 500''
      UNION ALL SELECT 31, 3, ''TGX'') WHERE "BrandId" = :BrandId'),
    (1623, 2, 1, 'Vehicle next',
     'DELETE FROM "VehicleHandover" WHERE "Confirmed" = 0;
      INSERT INTO "VehicleHandover"("Fingerprint", "VinNumber", "BrandId", "Brand", "ModelId", "Model", "WaypointDate", "WaypointTime")
      VALUES (:Fingerprint, :VinNumber, :BrandId, :Brand, :ModelId, :Model, :WaypointDate, :WaypointTime);
      SELECT 2 AS "Response", ''VehicleScanTab'' AS "DetailTarget", 1630 AS "DetailRequest"'),
    (1630, 2, 1, 'Vehicle scan',
     'SELECT ''{"Text":"Confirm the vehicle"}'' AS "VehicleScanLabel", ''{"Text":"Scan the VIN again"}'' AS "ScanVinLabel",
             ''{"Text":"Scan"}'' AS "VinScanner", ''{"Text":"Confirm","Tag":1631}'' AS "ScanConfirmLabel",
             ''{"Text":"Cancel","Tag":1632}'' AS "CancelLabel"'),
    -- a second scan that differs from the VIN of the draft stops with a message
    (1631, 2, 1, 'Vehicle scan confirm',
     'SELECT 2 AS "Response", ''VehicleConfirmTab'' AS "DetailTarget", 1640 AS "DetailRequest",
             CASE WHEN "VinNumber" = :ScanVin THEN NULL ELSE 1 END AS "Dictionary", 1600 AS "Text",
             CASE WHEN "VinNumber" = :ScanVin THEN 0 ELSE 1 END AS "Stop"
      FROM "VehicleHandover" WHERE "Confirmed" = 0'),
    (1632, 2, 1, 'Vehicle scan cancel',
     'DELETE FROM "VehicleHandover" WHERE "Confirmed" = 0; SELECT 2 AS "Response", ''DesktopTab'' AS "DetailTarget"'),
    (1640, 2, 1, 'Vehicle confirm',
     'SELECT ''{"Text":"Handover"}'' AS "VehicleConfirmHeaderLabel", ''{"Text":"Date and time"}'' AS "VehicleConfirmLabel1",
             ''{"Text":"Remarks"}'' AS "VehicleConfirmLabel2", ''{"Text":"Confirm the handover","Tag":1641}'' AS "VehicleConfirmCommit"'),
    (1641, 2, 1, 'Vehicle confirm commit',
     'UPDATE "VehicleHandover" SET "ConfirmDate" = :VehicleConfirmDate, "ConfirmTime" = :VehicleConfirmTime,
             "Memo" = :VehicleConfirmMemo, "Confirmed" = 1, "CommitState" = 1 WHERE "Confirmed" = 0;
      SELECT 2 AS "Response", ''DesktopTab'' AS "DetailTarget"');
