-- Data of the stand-in server: the structure command that the app downloads from the configuration
-- endpoint (DatabaseVersion 1) and runs with DatabaseHelper.executeCommand (statements split on semicolons).
-- It fills the screen configuration (desktop tiles, drawer, lists, actions, settings), the
-- languages, mobile operators and global settings that the login screen shows, and demo orders.

CREATE TABLE IF NOT EXISTS "Orders"("OrderId" INTEGER PRIMARY KEY, "Number" TEXT, "Customer" TEXT,
    "Address" TEXT, "Phone" TEXT, "Latitude" REAL, "Longitude" REAL, "Amount" REAL,
    "State" TEXT DEFAULT 'New', "CommitState" INTEGER DEFAULT 0);
DELETE FROM "Orders";
INSERT INTO "Orders"("OrderId", "Number", "Customer", "Address", "Phone", "Latitude", "Longitude", "Amount", "State") VALUES
    (1, 'ZL/0001', 'Alfa Sp. z o.o.', 'Warszawa, Marszalkowska 1', '+48600100200', 52.2297, 21.0122, 120.5, 'New'),
    (2, 'ZL/0002', 'Beta S.A.', 'Krakow, Rynek Glowny 2', '+48600100300', 50.0614, 19.9366, 80.0, 'New'),
    (3, 'ZL/0003', 'Gamma s.c.', 'Gdansk, Dluga 3', '+48600100400', 54.3520, 18.6466, 42.0, 'Loaded');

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
             ''[{"Text":"Orders","Tag":100,"IconText":"O"},{"Text":"Settings","Tag":102,"IconText":"S"},
               {"Text":"Help","Tag":1102,"IconText":"?"},{"Text":"About","Tag":-995,"IconText":"i"}]'' AS "Items"'),
    -- tile and drawer actions (tag, DETAIL_CONFIGURATION_TYPE)
    (100, 2, 1, 'Orders', 'SELECT 2 AS "Response", ''DetailTab1'' AS "DetailTarget"'),
    (101, 2, 1, 'Messages', 'SELECT 2 AS "Response", ''MessageTab'' AS "DetailTarget"'),
    (102, 2, 1, 'Settings', 'SELECT 2 AS "Response", ''ConfigurationTab'' AS "DetailTarget"'),
    -- the orders list (DetailTab1 = request 3, LIST_CONFIGURATION_TYPE): the chip picked (listChip of the
    -- screen, All at first) filters the orders by State, a row with Tag -1 keeps the chips when none is left
    (3, 3, 1, 'Orders list',
     'WITH "Chip"("State") AS (VALUES (''All''), (''New''), (''Loaded''), (''Arrived'')),
           "Picked"("State") AS (SELECT coalesce((SELECT json_extract("value", ''$.tag'') FROM json_each(coalesce(:listChip, ''[]''))
                                                  WHERE json_extract("value", ''$.checked'')), ''All''))
      SELECT coalesce(o."OrderId", -1) AS "Tag", o."Number" AS "Text", o."Customer" AS "Detail1", o."Address" AS "Detail2",
             printf(''%.2f PLN'', o."Amount") AS "Detail3", o."State" AS "Detail4", 1 AS "Scanner", ''{"Text":"Orders"}'' AS "ListItem",
             (SELECT json_group_array(json_object(''Text'', c."State", ''TagString'', c."State", ''Checked'', c."State" = p."State"))
              FROM "Chip" c) AS "ChipConfiguration",
             ''{"ItemClick":1,"SearchMode":1,"EditMode":1,"NextTab":"DetailInformationTab","NextTabTag":300,
               "PopupMenuItem":[{"dictionary":1,"text":1100,"PopupItem":2,"Data":1101}]}'' AS "Configuration"
      FROM "Picked" p LEFT JOIN "Orders" o ON p."State" IN (''All'', o."State") ORDER BY o."OrderId"'),
    -- settings screen (SETTINGS_CONFIGURATION, DETAIL_CONFIGURATION_TYPE)
    (17, 2, 1, 'Settings',
     'SELECT "DictionaryId", "TextId", "DetailTextId", "Enum", "Value", "ReadOnly", "Configuration",
             ''{"Text":"Settings"}'' AS "ConfigurationLabel"
      FROM "SystemConfiguration" WHERE "Visible" = 1 OR "Configuration" = ''ErrorScanSound'' ORDER BY "OrdinalNumber"'),
    -- an orders detail (DetailInformationTab, NextTabTag 300 of the orders list): one column an element,
    -- labels of the order (Detail1) and buttons whose tags are the configuration rows of the orders screens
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


-- the orders lists action sheet (long press on an order, POPUP_CONFIGURATION 14, type 5), built
-- from the order (Detail1): call, SMS, navigation (maps URI, or SpeedMaps route with MOB_0050), map view
-- (MOB_0500, points from the stand-ins OrderMapView), delivery report, the orders detail and a remote request
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (14, 5, 1, 'Action sheet',
     'SELECT "Number" AS "Title", json_array(
             json_object(''Text'', ''Call'', ''PopupItem'', 4, ''data'', "Phone"),
             json_object(''Text'', ''Send SMS'', ''PopupItem'', 5, ''SmsTo'', "Phone",
                 ''SmsBody'', ''Order '' || "Number" || '' to '' || "Address" || '' is on its way''),
             json_object(''Text'', ''Navigate'', ''PopupItem'', 1, ''Data'', "Latitude" || '','' || "Longitude",
                 ''profile'', ''Truck 18 t'', ''truckWeight'', 18, ''truckHeight'', 4.0,
                 ''destinationLabel'', "Customer", ''destinationLatitude'', "Latitude", ''destinationLongitude'', "Longitude",
                 ''mapLayers'', json_object(''checkDistance'', 100, ''checkTime'', 10, ''layers'', json_array(
                     json_object(''type'', 9, ''label'', ''Unload'', ''points'', json_array(json_object(''latitude'', "Latitude",
                         ''longitude'', "Longitude", ''distanceTrigger'', 500, ''positionLabel'', "Customer")))))),
             json_object(''Text'', ''Map view'', ''PopupItem'', 7, ''RemoteRequest'', 1202, ''RemoteRequestType'', 2,
                 ''RemoteUrl'', replace((SELECT "Endpoint" FROM "Endpoint" WHERE "EndpointType" = 1), ''Configuration'', ''OrderMapView''),
                 ''RemoteData'', json_object(''OrderId'', "OrderId", ''Number'', "Number", ''Latitude'', "Latitude", ''Longitude'', "Longitude")),
             json_object(''Text'', ''Delivery report'', ''PopupItem'', 3, ''Data'', 1, ''CustomData'', "Number"),
             json_object(''Text'', ''Order details'', ''PopupItem'', 2, ''Data'', 1201),
             json_object(''Text'', ''Notify the customer'', ''PopupItem'', 6, ''RemoteRequest'', 1203, ''RemoteRequestType'', 2,
                 ''RemoteUrl'', replace((SELECT "Endpoint" FROM "Endpoint" WHERE "EndpointType" = 1), ''Configuration'', ''NotifyCustomer''),
                 ''RemoteData'', json_object(''OrderId'', "OrderId", ''Number'', "Number", ''Phone'', "Phone"))) AS "Items"
      FROM "Orders" WHERE "OrderId" = :Detail1 AND :PopupActiveTab = ''DetailTab1'''),
    -- POPUP_DETAIL_DATA: the orders detail (request 300)
    (1201, 2, 1, 'Order details', 'SELECT 2 AS "Response", ''DetailInformationTab'' AS "DetailTarget", 300 AS "DetailRequest"');

-- printing. The orders print button (tag 340) opens PrintTab with the remote request that the
-- stand-ins Print method answers with the orders PrintContent, after printing, PostRequest 1300 goes back
-- to the orders detail.
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (340, 2, 1, 'Print the order',
     'SELECT 2 AS "Response", ''PrintTab'' AS "DetailTarget",
             json_object(''RemoteRequest'', 1800, ''RemoteRequestType'', 1,
                         ''RemoteUrl'', (SELECT replace("Endpoint", ''Synchronize'', ''Print'') FROM "Endpoint" WHERE "EndpointType" = 6),
                         ''RemoteData'', json_object(''OrderId'', :Detail1),
                         ''PrintTitle'', json_object(''Text'', ''Print the order''), ''PostRequest'', 1300) AS "DetailConfiguration"');

-- the orders list (scanner, edit-mode action), the order detail scanner and actions, the drawer
INSERT INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    (1, 1, 1100, 'Mark as loaded'), (1, 1, 1101, 'There is no order %s'),
    (1, 1, 1102, 'The code %s is not the order %s'), (1, 1, 1103, 'Order %s loaded');
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    -- the orders list barcode (DetailTab1 scanner = request 7, SCANNER_CONFIGURATION_TYPE): opens the order
    (7, 6, 1, 'Orders list scanner',
     'SELECT CASE WHEN o."OrderId" IS NOT NULL THEN 2 END AS "Response", ''DetailInformationTab'' AS "DetailTarget",
             300 AS "NextTabTag", o."OrderId" AS "Detail1", CASE WHEN o."OrderId" IS NULL THEN 1 END AS "Dictionary",
             1101 AS "Text", json_array(b."Code") AS "TextArgument"
      FROM (SELECT :Barcode AS "Code") b LEFT JOIN "Orders" o ON o."Number" = b."Code"'),
    -- edit mode of the orders list: the orders picked (TemporaryTable) are loaded, sent by the data service
    (1101, 2, 1, 'Mark the picked orders loaded',
     'UPDATE "Orders" SET "State" = ''Loaded'', "CommitState" = 1 WHERE "OrderId" IN (SELECT "Detail1" FROM "TemporaryTable");
      SELECT 1 AS "Response", ''DetailTab1'' AS "DetailTarget"'),
    -- confirm arrival (button 301 of the order detail): a remote request to the stand-in
    (301, 2, 1, 'Confirm arrival',
     'SELECT 5 AS "Response", 1100 AS "RemoteRequest", 2 AS "RemoteRequestType",
             (SELECT replace("Endpoint", ''/Configuration'', ''/ConfirmArrival'') FROM "Endpoint" WHERE "EndpointType" = 1) AS "RemoteUrl",
             json_object(''OrderId'', "OrderId", ''Number'', "Number", ''Customer'', "Customer", ''Address'', "Address") AS "RemoteData"
      FROM "Orders" WHERE "OrderId" = :Detail1'),
    -- the order detail scanner (button 302) and its code (DetailScanner: request 27, SCANNER_CONFIGURATION_TYPE)
    (302, 2, 1, 'Order detail scanner', 'SELECT 2 AS "Response", ''DetailScannerTab'' AS "DetailTarget"'),
    -- its title and scan button: DetailScanner reads its screen row from the NextTabTag of the data that
    -- opens it, and a detail button (buttonClick, response) hands on none, so it reads request 0
    (0, 2, 1, 'Detail scanner screen',
     'SELECT json_object(''Text'', ''Scan the order '' || "Number") AS "DetailBarcodeScanner",
             json_object(''Text'', ''Scan with the camera'') AS "DetailScannerLabel"
      FROM "Orders" WHERE "OrderId" = :Detail1'),
    (27, 6, 1, 'Order detail scanner code',
     'UPDATE "Orders" SET "State" = ''Loaded'', "CommitState" = 1 WHERE "OrderId" = :Detail1 AND "Number" = :DetailBarcode;
      SELECT 1 AS "Dictionary", CASE WHEN "Number" = :DetailBarcode THEN 1103 ELSE 1102 END AS "Text",
             json_array(:DetailBarcode, "Number") AS "TextArgument"
      FROM "Orders" WHERE "OrderId" = :Detail1'),
    -- drawer: the standard item (-999) logs out to the login screen after the question, Help opens the browser
    (-999, 2, 1, 'Log out',
     'SELECT 3 AS "Response", '''' AS "DetailTarget", -998 AS "DialogDictionary", -973 AS "DialogText" WHERE :Positive IS NULL
      UNION ALL SELECT 3, '''', NULL, NULL WHERE :Positive = 1'),
    (1102, 2, 1, 'Help', 'SELECT 11 AS "Response", ''https://www.rennero.pl/'' AS "ResponseUri"');

-- reports and questionnaires. Report 1 = the delivery report of an order (saved locally, then
-- sent by the data service, its barcode question is checked by the stand-in ReportBarcode), report 2 =
-- the vehicle check a user must fill in at login (reportIndex of the Authenticate answer), saved online to
-- the stand-in SaveReport, report 3 = a periodic shift report (NEXT_REPORT, every 8 hours from the install).
-- QuestionType = ordinal of ReportDataModel.QUESTION_TYPE, texts in DictionaryId 1400.
DELETE FROM "Report";
INSERT INTO "Report"("ReportId", "Index", "Code", "Version", "DictionaryId", "TextId", "SaveState", "Attribute", "OrdinalNumber", "Period", "LastExecution") VALUES
    (1, 1, 'DELIVERY', '1', 1400, 1400, 1, NULL, 1, NULL, NULL),
    (2, 2, 'VEHICLE', '1', 1400, 1401, 1,
     '{"SaveEndpoint":"http://127.0.0.1:8080/mspeed.dll/datasnap/rest/TMobileMethods/SaveReport","SaveEndpointRequestType":2,"SaveEndpointRequestBaseType":1400}', 2, NULL, NULL),
    (3, 3, 'SHIFT', '1', 1400, 1402, 1, NULL, 3, 480, datetime('now'));
DELETE FROM "ReportQuestion";
INSERT INTO "ReportQuestion"("ReportQuestionId", "ReportIndex", "QuestionIndex", "OrdinalNumber", "QuestionType", "Command",
    "Required", "ChildQuestion", "Alternative", "MinValue", "MaxValue", "Endpoint", "EndpointRequestBaseType", "EndpointRequestType",
    "DictionaryId", "TextId") VALUES
    (101, 1, 101, 1, 15, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1410),
    (102, 1, 102, 2, 1, NULL, 1, 0, 0, '3', '40', NULL, NULL, NULL, 1400, 1411),
    (103, 1, 103, 3, 3, NULL, 0, 0, 0, '1', '99', NULL, NULL, NULL, 1400, 1412),
    (104, 1, 104, 4, 2, NULL, 0, 0, 0, '-30', '30', NULL, NULL, NULL, 1400, 1413),
    (105, 1, 105, 5, 14, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1414),
    (106, 1, 106, 6, 16, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1415),
    (107, 1, 107, 7, 11, 'SELECT ''INTACT'' AS "Key", ''Intact'' AS "Value" UNION ALL SELECT ''DENTED'', ''Dented''', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1416),
    (108, 1, 108, 8, 6, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1417),
    (109, 1, 109, 9, 7, NULL, 0, 0, 0, NULL, '2', NULL, NULL, NULL, 1400, 1418),
    (110, 1, 110, 10, 8, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1419),
    (111, 1, 111, 11, 9, NULL, 0, 0, 0, '0', NULL, NULL, NULL, NULL, 1400, 1420),
    (112, 1, 112, 12, 20, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1421),
    (113, 1, 113, 13, 4, NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1422),
    (114, 1, 114, 14, 1, NULL, 1, 0, 1, NULL, NULL, NULL, NULL, NULL, 1400, 1423),
    (115, 1, 115, 15, 10, NULL, 0, 0, 0, NULL, NULL,
     'http://127.0.0.1:8080/mspeed.dll/datasnap/rest/TMobileMethods/ReportBarcode', 1400, 1, 1400, 1424),
    (201, 2, 201, 1, 3, NULL, 1, 0, 0, '0', '999999', NULL, NULL, NULL, 1400, 1430),
    (202, 2, 202, 2, 1, NULL, 0, 0, 0, NULL, '200', NULL, NULL, NULL, 1400, 1431),
    (301, 3, 301, 1, 1, NULL, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, 1400, 1440);
-- the date and time of the delivery default to now
UPDATE "ReportQuestion" SET "Attribute" = '{"defaultValue":"SELECT date(''now'') AS value"}' WHERE "QuestionIndex" = 105;
UPDATE "ReportQuestion" SET "Attribute" = '{"defaultValue":"SELECT strftime(''%H:%M'', ''now'') AS value"}' WHERE "QuestionIndex" = 106;
-- the packages delivered default to the declared amounts of the order, a number
UPDATE "ReportQuestion" SET "Attribute" = '{"defaultValue":"SELECT sum(DeclaredAmount) AS value FROM OrderPallet WHERE OrderId = :Detail1"}' WHERE "QuestionIndex" = 103;
DELETE FROM "ReportQuestionElement";
INSERT INTO "ReportQuestionElement"("QuestionElementId", "Index", "QuestionIndex", "OrdinalNumber", "Code", "Attribute", "NextQuestionIndex") VALUES
    (1081, 1, 108, 1, 'CUSTOMER', '{"Text":"The customer"}', NULL),
    (1082, 2, 108, 2, 'NEIGHBOUR', '{"Text":"A neighbour"}', NULL),
    (1091, 1, 109, 1, 'BOXES', '{"Text":"Boxes"}', NULL),
    (1092, 2, 109, 2, 'PALLETS', '{"Text":"Pallets"}', NULL),
    (1093, 3, 109, 3, 'DOCUMENTS', '{"Text":"Documents"}', NULL),
    (1131, 1, 113, 1, 'YES', '{"Text":"Yes"}', 114),
    (1132, 2, 113, 2, 'NO', '{"Text":"No"}', 115);
INSERT OR REPLACE INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    (1400, 1, 1400, 'Delivery report'), (1400, 1, 1401, 'Vehicle check'), (1400, 1, 1402, 'Shift report'),
    (1400, 1, 1410, 'Confirm the delivery of the order'), (1400, 1, 1411, 'Recipient name'),
    (1400, 1, 1412, 'Packages delivered'), (1400, 1, 1413, 'Temperature of the load'),
    (1400, 1, 1414, 'Delivery date'), (1400, 1, 1415, 'Delivery time'), (1400, 1, 1416, 'Condition of the packaging'),
    (1400, 1, 1417, 'Received by'), (1400, 1, 1418, 'Delivered items'), (1400, 1, 1419, 'Signature of the recipient'),
    (1400, 1, 1420, 'Photo of the delivery'), (1400, 1, 1421, 'Place of delivery'), (1400, 1, 1422, 'Any damage?'),
    (1400, 1, 1423, 'Describe the damage'), (1400, 1, 1424, 'Scan the order''s label'),
    (1400, 1, 1430, 'Odometer (km)'), (1400, 1, 1431, 'Remarks'), (1400, 1, 1440, 'Shift notes');
-- receipts of reports saved online: the SaveReport answer Command writes them
CREATE TABLE IF NOT EXISTS "ReportReceipt"("ReportIndex" INTEGER, "Receipt" TEXT, "ReceivedAt" TEXT);
-- the order "Delivery report" button (tag 320): report 1, CustomData = the order number
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (320, 2, 1, 'Delivery report',
     'SELECT 4 AS "Response", 1 AS "DetailRequest",
             ''SELECT "Number" AS "Value" FROM "Orders" WHERE "OrderId" = :Detail1'' AS "DetailConfiguration"');

-- messages. Mailboxes 1501 inbox and 1502 sent, with their list rows (request = mailbox tag,
-- type 3, Message.MailboxId holds the tag), 1510 the detail of a message, 1520 and 1521 the buttons
-- "new message" and "reply" opening NewMessageTab with 1530 or 1531, 1540 its save: an empty subject
-- stops with text 1500, else the message waits in the sent mailbox (CommitState 1) for the data
-- service. Index = the number the stand-in gave a received message (for a sent one: the message replied to).
INSERT OR REPLACE INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    (1, 1, 72, 'Attachments'), (1, 1, 1500, 'Enter the subject of the message.');
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (15, 2, 1, 'Mailboxes',
     'SELECT json_array(json_object(''Text'', ''Inbox'', ''Tag'', 1501, ''NewMessage'', 1, ''NewMessageTag'', 1520),
                        json_object(''Text'', ''Sent'', ''Tag'', 1502, ''NewMessage'', 1, ''NewMessageTag'', 1520)) AS "Items"'),
    (1501, 3, 1, 'Inbox',
     'SELECT "MessageId" AS "Tag", "Subject" AS "Text", "Sender" AS "Detail1", "CreateDate" AS "Detail2"
      FROM "Message" WHERE "MailboxId" = 1501 ORDER BY "CreateDate" DESC, "MessageId" DESC'),
    (1502, 3, 1, 'Sent',
     'SELECT "MessageId" AS "Tag", "Subject" AS "Text", "CreateDate" AS "Detail1"
      FROM "Message" WHERE "MailboxId" = 1502 ORDER BY "CreateDate" DESC, "MessageId" DESC'),
    (16, 2, 1, 'Message detail', 'SELECT 1510 AS "DetailRequest"'),
    (1510, 2, 1, 'Message',
     'SELECT json_object(''Text'', coalesce(m."Sender", '''')) AS "Account",
             json_object(''Text'', CASE m."MailboxId" WHEN 1501 THEN ''Received'' ELSE ''Sent'' END) AS "MailHeaderLabel",
             json_object(''Text'', coalesce(m."CreateDate", '''')) AS "Time",
             json_object(''Text'', coalesce(m."Subject", '''')) AS "Subject",
             json_object(''Text'', coalesce(m."Body", '''')) AS "Body",
             json_object(''Text'', ''Attachments'', ''Visible'',
                 EXISTS (SELECT 1 FROM "MessageAttachment" a WHERE a."MessageId" = m."MessageId")) AS "Attachment",
             json_object(''Tag'', 1521, ''Visible'', m."MailboxId" = 1501) AS "Reply"
      FROM "Message" m WHERE m."MessageId" = :MessageId'),
    (1520, 2, 1, 'New message', 'SELECT 2 AS "Response", ''NewMessageTab'' AS "DetailTarget", 1530 AS "DetailRequest"'),
    (1521, 2, 1, 'Reply', 'SELECT 2 AS "Response", ''NewMessageTab'' AS "DetailTarget", 1531 AS "DetailRequest"'),
    (1530, 2, 1, 'New message screen',
     'SELECT json_object(''Visible'', 0) AS "ReplySubject", json_object(''Visible'', 1) AS "NewMessageSubject",
             json_object(''Tag'', 1540) AS "NewMessageSave"'),
    (1531, 2, 1, 'Reply screen',
     'SELECT json_object(''Visible'', 0) AS "NewMessageSubject",
             json_object(''Text'', coalesce("Subject", ''''), ''Visible'', 1) AS "ReplySubjectLabel",
             json_object(''Tag'', 1540) AS "NewMessageSave"
      FROM "Message" WHERE "MessageId" = :MessageId'),
    (1540, 2, 1, 'Save the message',
     'INSERT INTO "Message"("MailboxId", "Index", "Subject", "Body", "Sender", "CreateDate", "ReadState", "CommitState")
      SELECT 1502, (SELECT "Index" FROM "Message" WHERE "MessageId" = :MessageId AND "MailboxId" = 1501),
             coalesce(nullif(trim(:NewMessageSubject), ''''), trim(:ReplySubjectLabel)), coalesce(:NewMessageMemo, ''''),
             (SELECT "Name" FROM "User" WHERE "Active" = 1), datetime(''now'', ''localtime''), 1, 1
      WHERE coalesce(nullif(trim(:NewMessageSubject), ''''), nullif(trim(:ReplySubjectLabel), '''')) IS NOT NULL&#59
      SELECT 3 AS "Response", ''MessageTab'' AS "DetailTarget", 1 AS "Dictionary", 1500 AS "Text", 1 AS "Stop"
      WHERE coalesce(nullif(trim(:NewMessageSubject), ''''), nullif(trim(:ReplySubjectLabel), '''')) IS NULL
      UNION ALL SELECT 3, ''MessageTab'', NULL, NULL, 0
      WHERE coalesce(nullif(trim(:NewMessageSubject), ''''), nullif(trim(:ReplySubjectLabel), '''')) IS NOT NULL');

-- warehouse scanning (desktop tiles 1700 route scanner, 1701 inventory: their screens post to the
-- WarehouseScan and InventoryScan methods of the stand-in, beside the configuration endpoint), and the anomaly of
-- an order (button 330 of the order detail: an anomaly of AnomalyType stored in OrderAnomaly, sent by the data service).
-- (No apostrophes in comments: the app splits this text on semicolons outside quotes.)
UPDATE "Configuration" SET "Sql" = "Sql" || '
      UNION ALL SELECT 1700, ''Route scanner'', ''{"backgroundColor":"#8E24AA"}'', NULL, ''{"Text":"Desktop"}''
      UNION ALL SELECT 1701, ''Inventory'', ''{"backgroundColor":"#F4511E"}'', NULL, ''{"Text":"Desktop"}'''
    WHERE "Request" = 1 AND "RequestType" = 1;
CREATE TABLE IF NOT EXISTS "AnomalyType"("Code" TEXT PRIMARY KEY, "Text" TEXT);
DELETE FROM "AnomalyType";
INSERT INTO "AnomalyType" VALUES ('DMG', 'Damaged goods'), ('ABS', 'Customer absent'), ('ADR', 'Wrong address'),
    ('REF', 'Delivery refused');
CREATE TABLE IF NOT EXISTS "OrderAnomaly"("OrderAnomalyId" INTEGER PRIMARY KEY, "OrderId" INTEGER, "Anomaly" TEXT,
    "Description" TEXT, "CreateDate" TEXT DEFAULT CURRENT_TIMESTAMP, "CommitState" INTEGER DEFAULT 0);
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    (1700, 2, 1, 'Route scanner',
     'SELECT 2 AS "Response", ''BarcodeScannerTab'' AS "DetailTarget", json_object(''endpoint'',
             replace("Endpoint", ''/TMobileMethods/Configuration'', ''/TMobileMethods/WarehouseScan'')) AS "ScannerConfiguration"
      FROM "Endpoint" WHERE "EndpointType" = 1'),
    (1701, 2, 1, 'Inventory',
     'SELECT 2 AS "Response", ''InventoryScannerTab'' AS "DetailTarget", json_object(''endpoint'',
             replace("Endpoint", ''/TMobileMethods/Configuration'', ''/TMobileMethods/InventoryScan'')) AS "InventoryConfiguration"
      FROM "Endpoint" WHERE "EndpointType" = 1'),
    (330, 2, 1, 'Order anomaly',
     'SELECT 2 AS "Response", ''AnomalyTab'' AS "DetailTarget",
             json_object(''title'', json_object(''Text'', ''Anomaly of order '' || "Number"), ''anomaly'',
                 json((SELECT json_group_array(json_object(''code'', "Code", ''anomaly'', "Text")) FROM "AnomalyType"))) AS "ScannerConfiguration",
             ''INSERT INTO "OrderAnomaly"("OrderId", "Anomaly", "Description", "CommitState")
               VALUES (:Detail1, :anomaly, :anomalyDescription, 1)'' AS "Command"
      FROM "Orders" WHERE "OrderId" = :Detail1');

-- the GPS request of LocationServiceJob (a point when 10 min or 100 m have passed, with
-- the satellite limit of the settings), the geofences of the demo orders (entering within 200 m),
-- and the geofence service switched on with them.
INSERT OR REPLACE INTO "Sensor"("SensorId", "Name", "Category", "ErrorDictionary", "ErrorMessageText",
    "ErrorBodyText", "MinTime", "MinDistance", "Angle", "Sleep", "Active") VALUES
    (1900, 'location', 0, -998, -748, -749, 600000, 100, 0, NULL, 1);
INSERT OR REPLACE INTO "Geofence"("GeofenceCode", "GeofenceTypeId", "Latitude", "Longitude", "Distance",
    "Time", "Active", "Finish") SELECT "Number", 1, "Latitude", "Longitude", 200, 0, 1, 0 FROM "Orders";
UPDATE "ApplicationService" SET "Active" = 1 WHERE "Service" = 'GeofenceService';

-- delivery screens of an order (310 proof of delivery, 311 cash on delivery, 312 return of
-- pallets, 313 return of service, 314 attachments), their screens and buttons (1300-1399), the local
-- tables the saved rows go to (CommitState 1: the data service sends them), demo pallets and documents
CREATE TABLE IF NOT EXISTS "DeliveryProof"("DeliveryProofId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Name" TEXT, "Signature" TEXT, "CommitState" INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "DeliveryPayment"("DeliveryPaymentId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Amount" TEXT, "Currency" TEXT, "Description" TEXT, "Method" TEXT, "TransactionId" TEXT,
    "PaymentStatus" TEXT, "CommitState" INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "OrderPallet"("OrderPalletId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Box" TEXT, "DeclaredAmount" INTEGER);
CREATE TABLE IF NOT EXISTS "PalletReturn"("PalletReturnId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Box" TEXT, "Amount" INTEGER, "Guid" TEXT, "CommitState" INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "OrderServiceDocument"("DocumentId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Document" TEXT, "Description" TEXT);
CREATE TABLE IF NOT EXISTS "ServiceReturn"("ServiceReturnId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "DocumentId" INTEGER, "Document" TEXT, "Guid" TEXT, "CommitState" INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS "OrderAttachment"("OrderAttachmentId" INTEGER PRIMARY KEY, "OrderId" INTEGER,
    "Name" TEXT, "Attachment" TEXT, "CommitState" INTEGER DEFAULT 0);
DELETE FROM "OrderPallet";
INSERT INTO "OrderPallet" VALUES (1, 1, 'EUR pallet', 2), (2, 1, 'H1 box', 5), (3, 2, 'EUR pallet', 1);
DELETE FROM "OrderServiceDocument";
INSERT INTO "OrderServiceDocument" VALUES (1, 1, 'WZ/0001', 'Delivery note'), (2, 1, 'FV/0001', 'Invoice'),
    (3, 1, 'PP/0001', 'Handover protocol'), (4, 2, 'WZ/0002', 'Delivery note');
INSERT OR REPLACE INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    (1, 1, 1300, 'Enter the amount.');
INSERT INTO "Configuration"("Request", "RequestType", "Active", "Description", "Sql") VALUES
    -- the buttons of the order detail: each opens its screen with the screen configuration row
    (310, 2, 1, 'Proof of delivery', 'SELECT 2 AS "Response", ''PODTab'' AS "DetailTarget", 1310 AS "DetailRequest"'),
    (311, 2, 1, 'Cash on delivery', 'SELECT 2 AS "Response", ''CODTab'' AS "DetailTarget", 1320 AS "DetailRequest"'),
    (312, 2, 1, 'Return of pallets', 'SELECT 2 AS "Response", ''PALTab'' AS "DetailTarget", 1330 AS "DetailRequest"'),
    (313, 2, 1, 'Return of service', 'SELECT 2 AS "Response", ''ReturnServiceTab'' AS "DetailTarget", 1340 AS "DetailRequest"'),
    (314, 2, 1, 'Attachments', 'SELECT 2 AS "Response", ''AttachmentTab'' AS "DetailTarget", 1350 AS "DetailRequest"'),
    -- back to the order detail
    (1300, 2, 1, 'Order detail', 'SELECT 3 AS "Response", ''DetailInformationTab'' AS "DetailTarget", 300 AS "DetailRequest"'),
    -- proof of delivery (PODTab): recipient name and signature, save (1311), print (340)
    (1310, 2, 1, 'Proof of delivery screen',
     'SELECT json_object(''Text'', "Number" || '' '' || "Customer") AS "PODItem",
             ''{"Text":"Recipient name"}'' AS "PODNameLabel", ''{"Text":"Save","Tag":1311}'' AS "PODConfirmLabel",
             ''{"Text":"Print","Tag":340}'' AS "PODPrintLabel"
      FROM "Orders" WHERE "OrderId" = :Detail1'),
    (1311, 2, 1, 'Proof of delivery save',
     'INSERT INTO "DeliveryProof"("OrderId", "Name", "Signature", "CommitState") VALUES (:Detail1, :PODName, :PODSignature, 1);
      SELECT 3 AS "Response", ''DetailInformationTab'' AS "DetailTarget", 300 AS "DetailRequest"'),
    -- cash on delivery (CODTab): confirm (1321) refuses an empty amount, cancel (1300)
    (1320, 2, 1, 'Cash on delivery screen',
     'SELECT json_object(''Text'', "Number") AS "CODItem",
             json_object(''Text'', printf(''To collect: %.2f PLN'', "Amount")) AS "PaymentHeader",
             ''{"Text":"Cash"}'' AS "cash", ''{"Text":"Card (paymax)"}'' AS "paymax",
             ''{"Text":"Amount"}'' AS "PaymentAmountLabel", ''{"Text":"PLN"}'' AS "PaymentCurrency",
             ''{"Text":"Description"}'' AS "PaymentDescriptionLabel",
             ''{"Text":"Confirm","Tag":1321}'' AS "CODConfirmLabel", ''{"Text":"Cancel","Tag":1300}'' AS "CODCancelLabel"
      FROM "Orders" WHERE "OrderId" = :Detail1'),
    (1321, 2, 1, 'Cash on delivery confirm',
     'INSERT INTO "DeliveryPayment"("OrderId", "Amount", "Currency", "Description", "Method", "TransactionId", "PaymentStatus", "CommitState")
          SELECT :Detail1, replace(:paymentAmount, '','', ''.''), :paymentCurrency, :paymentDescription,
                 CASE WHEN :paymaxPayment = 1 THEN ''card'' ELSE ''cash'' END, :transactionId, :status, 1
          WHERE trim(:paymentAmount) <> '''';
      SELECT 3 AS "Response", ''DetailInformationTab'' AS "DetailTarget", 300 AS "DetailRequest",
             CASE WHEN trim(:paymentAmount) = '''' THEN 1 END AS "Dictionary", 1300 AS "Text",
             CASE WHEN trim(:paymentAmount) = '''' THEN 1 ELSE 0 END AS "Stop"'),
    -- extras of the card payment app (configuration type 12)
    (1322, 12, 1, 'Card payment',
     'SELECT replace(:paymentAmount, '','', ''.'') AS "amount", :paymentCurrency AS "currency",
             (SELECT "Number" FROM "Orders" WHERE "OrderId" = :Detail1) AS "title"'),
    -- return of pallets (PALTab): the order pallets and boxes, save writes a row for each
    (1330, 2, 1, 'Return of pallets screen',
     'SELECT "OrderPalletId" AS "Tag", "Box", "DeclaredAmount", ''Return of pallets'' AS "ROPLabel",
             ''{"Text":"Save","Tag":1300,"TagString":"INSERT INTO PalletReturn(OrderId, Box, Amount, Guid, CommitState) VALUES (:Detail1, :Box, :Amount, :Guid, 1)"}'' AS "Save"
      FROM "OrderPallet" WHERE "OrderId" = :Detail1 ORDER BY "OrderPalletId"'),
    -- return of service (ReturnServiceTab): the order service documents, save keeps the checked ones
    (1340, 2, 1, 'Return of service screen',
     'SELECT "DocumentId" AS "Tag", "Document" AS "Detail1", "Description" AS "Detail2", 0 AS "Detail1State",
             0 AS "Detail2State", "Document", ''{"Text":"Return of service"}'' AS "ServiceLabel",
             ''{"Text":"Save","Tag":1300,"TagString":"INSERT INTO ServiceReturn(OrderId, DocumentId, Document, Guid, CommitState) SELECT :Detail1, :Tag, :ServiceDocument, :Guid, 1 WHERE :Checked = 1; SELECT 3 AS Response, NULL AS Dictionary, 1 AS Stop, 1 AS StopResponse"}'' AS "Save"
      FROM "OrderServiceDocument" WHERE "OrderId" = :Detail1 ORDER BY "DocumentId"'),
    -- attachments (AttachmentTab): camera and gallery, save writes each, then 1351
    (1350, 2, 1, 'Attachments screen',
     'SELECT ''{"Text":"Attachments"}'' AS "DetailLabel",
             ''{"Text":"Save","Tag":1351,"TagString":"INSERT INTO OrderAttachment(OrderId, Name, Attachment, CommitState) VALUES (:Detail1, :AttachmentName, :Attachment, 1)"}'' AS "SaveLabel"'),
    -- an order without any attachment asks for a photo (RESPONSE_CAMERA_REQUEST, stored through Command),
    -- otherwise back to the order detail
    (1351, 2, 1, 'Attachments check',
     'SELECT CASE WHEN EXISTS (SELECT 1 FROM "OrderAttachment" WHERE "OrderId" = :Detail1) THEN 3 ELSE 6 END AS "Response",
             1 AS "CameraInvoke", ''DetailInformationTab'' AS "DetailTarget", 300 AS "DetailRequest",
             ''INSERT INTO "OrderAttachment"("OrderId", "Name", "Attachment", "CommitState") VALUES (:Detail1, :AttachmentName, :Attachment, 1)'' AS "Command"');

-- dispatcher (tile 1600, screen 1610) and vehicle handover (tile 1601, screens 1620-1641).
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
