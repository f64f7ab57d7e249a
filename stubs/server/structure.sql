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


-- issue 13: delivery screens of an order (310 proof of delivery, 311 cash on delivery, 312 return of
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
