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


-- issue 19: the GPS request of LocationServiceJob (a point when 10 min or 100 m have passed, with
-- the satellite limit of the settings), the geofences of the demo orders (entering within 200 m),
-- and the geofence service switched on with them.
INSERT OR REPLACE INTO "Sensor"("SensorId", "Name", "Category", "ErrorDictionary", "ErrorMessageText",
    "ErrorBodyText", "MinTime", "MinDistance", "Angle", "Sleep", "Active") VALUES
    (1900, 'location', 0, -998, -748, -749, 600000, 100, 0, NULL, 1);
INSERT OR REPLACE INTO "Geofence"("GeofenceCode", "GeofenceTypeId", "Latitude", "Longitude", "Distance",
    "Time", "Active", "Finish") SELECT "Number", 1, "Latitude", "Longitude", 200, 0, 1, 0 FROM "Orders";
UPDATE "ApplicationService" SET "Active" = 1 WHERE "Service" = 'GeofenceService';
