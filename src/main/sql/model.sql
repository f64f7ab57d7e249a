-- mSpeed model database (R.raw.model).
--
-- The build runs this script into a new SQLite file (target/generated-res/raw/model.db).
-- CreateStructureHelper copies that file to databases/model.db, ATTACHes it AS "model" and:
--   * creates the tables, indices and columns of this schema that the local database lacks
--     (SYNCHRONIZE_TABLES / SYNCHRONIZE_INDICES / SYNCHRONIZE_COLUMNS);
--   * copies the seed rows: DictionaryText (INSERT/UPDATE_ALL_DICTIONARY_TEXT),
--     DatabaseLanguage and the default MobileOperator (INSERT/UPDATE_ALL_LANGUAGES),
--     Image (INSERT/UPDATE_ALL_ICONS).
-- Every SQL text in res/values/strings.xml is written against this schema.
-- Keep column defaults constant (no expressions): SYNCHRONIZE_COLUMNS turns a new column into
-- ALTER TABLE ... ADD COLUMN, which accepts constant defaults only.

------------------------------------------------------------------------------------------------
-- Versions and dictionary (also created directly by CREATE_DATABASE_VERSION and
-- CREATE_DICTIONARY_TEXT, with the same columns)
------------------------------------------------------------------------------------------------

-- One row. Version = structure version (R.integer.*_VERSION steps, CURRENT_VERSION at the end),
-- DeploymentVersion = last applied server "Structure" element, Sequence = configuration sequence.
CREATE TABLE "DatabaseVersion"(
    "Version" INTEGER,
    "DeploymentVersion" INTEGER,
    "Sequence" INTEGER);

-- Texts shown by the screens: DictionaryTextProvider.text(DictionaryId, DatabaseLanguageId, TextId).
CREATE TABLE "DictionaryText"(
    "DictionaryId" INTEGER NOT NULL,
    "DatabaseLanguageId" INTEGER NOT NULL,
    "TextId" INTEGER NOT NULL,
    "Text" TEXT,
    PRIMARY KEY("DictionaryId", "DatabaseLanguageId", "TextId"));

------------------------------------------------------------------------------------------------
-- Deployment, languages, operators, settings
------------------------------------------------------------------------------------------------

-- Server endpoints from DescribeServer; EndpointType = R.integer.*_ENDPOINT.
CREATE TABLE "Endpoint"(
    "EndpointType" INTEGER NOT NULL PRIMARY KEY,
    "Endpoint" TEXT,
    "Fingerprint" TEXT,
    "VerifyHost" INTEGER DEFAULT 0,
    "Active" INTEGER DEFAULT 1);

-- DatabaseLanguageId = R.integer.ENGLISH, POLISH, ...; Selected = the current language.
CREATE TABLE "DatabaseLanguage"(
    "DatabaseLanguageId" INTEGER NOT NULL PRIMARY KEY,
    "DatabaseLanguage" TEXT,
    "Code" TEXT,
    "Active" INTEGER DEFAULT 0,
    "Selected" INTEGER DEFAULT 0);

-- The login screen needs at least one active row.
CREATE TABLE "MobileOperator"(
    "MobileOperatorId" INTEGER NOT NULL PRIMARY KEY,
    "Name" TEXT,
    "Active" INTEGER DEFAULT 1,
    "Selected" INTEGER DEFAULT 0);

-- UserId -1 = the device-wide settings (JSON object text).
CREATE TABLE "GlobalSettings"(
    "UserId" INTEGER NOT NULL PRIMARY KEY,
    "Value" TEXT);

-- Settings screen rows (INSERT_SYSTEM_CONFIGURATION); ConfigurationId = R.integer.*_CONFIGURATION,
-- Configuration = the R.string.*_NAME key; Enum = SQL returning a "value" column of JSON objects.
CREATE TABLE "SystemConfiguration"(
    "ConfigurationId" INTEGER NOT NULL PRIMARY KEY,
    "Configuration" TEXT UNIQUE,
    "OrdinalNumber" INTEGER,
    "DictionaryId" INTEGER,
    "TextId" INTEGER,
    "DetailTextId" INTEGER,
    "Value" TEXT,
    "Enum" TEXT,
    "EnumValue" TEXT,
    "ReadOnly" INTEGER DEFAULT 0,
    "Visible" INTEGER DEFAULT 1);

-- Background services started at login (DataService, LocationService, GeofenceService).
CREATE TABLE "ApplicationService"(
    "Service" TEXT NOT NULL PRIMARY KEY,
    "Active" INTEGER DEFAULT 1);

-- Screen configuration sent by the server: the SQL text for (Request, RequestType).
CREATE TABLE "Configuration"(
    "Request" INTEGER NOT NULL,
    "RequestType" INTEGER NOT NULL,
    "Active" INTEGER DEFAULT 1,
    "Description" TEXT,
    "Sql" TEXT,
    PRIMARY KEY("Request", "RequestType"));

-- Users stored from the login response (BIND_QUERY_USER); Active = 1 for the last user.
CREATE TABLE "User"(
    "UserId" INTEGER NOT NULL PRIMARY KEY,
    "Index" INTEGER,
    "Symbol" TEXT,
    "Name" TEXT,
    "Fingerprint" TEXT,
    "Active" INTEGER DEFAULT 0);

-- Licences from the login response ("LicenseApplication" / "LicenseModule" arrays).
CREATE TABLE "LicenseApplication"(
    "LicenseApplicationId" INTEGER PRIMARY KEY,
    "ApplicationName" TEXT,
    "ValidTo" TEXT);

CREATE TABLE "LicenseModule"(
    "LicenseModuleId" INTEGER PRIMARY KEY,
    "ApplicationName" TEXT,
    "Module" TEXT,
    "ValidTo" TEXT);

-- Theme pictures, e.g. Name = 'LoginLogo' (R.string.THEME_LOGIN_LOGO).
CREATE TABLE "Theme"(
    "Name" TEXT NOT NULL PRIMARY KEY,
    "Value" BLOB);

-- Icons (SELECT_IMAGE_VALUE reads "Icon").
CREATE TABLE "Image"(
    "ImageId" INTEGER NOT NULL PRIMARY KEY,
    "Name" TEXT,
    "Icon" BLOB);

-- Rows picked in a list's edit mode (ListFragment: delete from "TemporaryTable", INSERT_TEMPORARY_TABLE).
CREATE TABLE "TemporaryTable"(
    "Detail1" INTEGER,
    "Detail2" INTEGER,
    "Detail3" INTEGER,
    "Detail4" INTEGER,
    "Detail5" INTEGER,
    "Detail6" INTEGER,
    "Detail7" INTEGER);

------------------------------------------------------------------------------------------------
-- Location and geofences
------------------------------------------------------------------------------------------------

-- GPS requests of LocationServiceJob: Name 'location' (listener) or 'locationrequest' (periodic).
CREATE TABLE "Sensor"(
    "SensorId" INTEGER PRIMARY KEY,
    "Name" TEXT,
    "Category" INTEGER DEFAULT 0,
    "ErrorDictionary" INTEGER,
    "ErrorMessageText" INTEGER,
    "ErrorBodyText" INTEGER,
    "MinTime" INTEGER,
    "MinDistance" INTEGER,
    "Angle" INTEGER,
    "Sleep" INTEGER,
    "Active" INTEGER DEFAULT 1);

-- GPS points; CommitState 1 = waiting to be sent.
CREATE TABLE "LocationData"(
    "LocationDataId" INTEGER PRIMARY KEY,
    "Latitude" REAL,
    "Longitude" REAL,
    "Provider" INTEGER,
    "Altitude" REAL,
    "Speed" REAL,
    "Bearing" REAL,
    "Course" REAL,
    "Accuracy" REAL,
    "Valid" INTEGER,
    "Satellites" INTEGER,
    "Sensor" TEXT,
    "CreateDate" TEXT,
    "CommitState" INTEGER DEFAULT 1);

-- Geofences to register; GeofenceTypeId 1 enter, 2 exit, 4 dwell; Distance in m, Time in s.
CREATE TABLE "Geofence"(
    "GeofenceCode" TEXT NOT NULL PRIMARY KEY,
    "GeofenceTypeId" INTEGER,
    "Latitude" REAL,
    "Longitude" REAL,
    "Distance" INTEGER,
    "Time" INTEGER,
    "Active" INTEGER DEFAULT 1,
    "Finish" INTEGER DEFAULT 0);

-- Geofence transitions (INSERT_GEOFENCE); CommitState 1 = waiting to be sent.
CREATE TABLE "GeofenceEvent"(
    "GeofenceEventId" INTEGER PRIMARY KEY,
    "GeofenceCode" TEXT,
    "Latitude" REAL,
    "Longitude" REAL,
    "EventDate" TEXT,
    "CommitState" INTEGER DEFAULT 1);

------------------------------------------------------------------------------------------------
-- Reports (questionnaires)
------------------------------------------------------------------------------------------------

-- Period (minutes) > 0 makes a report periodic (NEXT_REPORT); LastExecution set by UPDATE_REPORT_CYCLE.
CREATE TABLE "Report"(
    "ReportId" INTEGER PRIMARY KEY,
    "Index" INTEGER,
    "Code" TEXT,
    "Version" TEXT,
    "DictionaryId" INTEGER,
    "TextId" INTEGER,
    "TemporaryStore" INTEGER DEFAULT 0,
    "SaveState" INTEGER DEFAULT 1,
    "Attribute" TEXT,
    "OrdinalNumber" INTEGER,
    "Period" INTEGER,
    "LastExecution" TEXT,
    "Active" INTEGER DEFAULT 1);

-- QuestionType = ordinal of ReportDataModel.QUESTION_TYPE.
CREATE TABLE "ReportQuestion"(
    "ReportQuestionId" INTEGER PRIMARY KEY,
    "ReportIndex" INTEGER,
    "QuestionIndex" INTEGER,
    "OrdinalNumber" INTEGER,
    "QuestionType" INTEGER,
    "Command" TEXT,
    "Required" INTEGER DEFAULT 0,
    "ChildQuestion" INTEGER DEFAULT 0,
    "Alternative" INTEGER DEFAULT 0,
    "ReadOnly" INTEGER DEFAULT 0,
    "BurstMode" INTEGER DEFAULT 0,
    "MinValue" TEXT,
    "MaxValue" TEXT,
    "Attribute" TEXT,
    "Endpoint" TEXT,
    "EndpointRequestBaseType" INTEGER,
    "EndpointRequestType" INTEGER,
    "DictionaryId" INTEGER,
    "TextId" INTEGER);

CREATE TABLE "ReportQuestionElement"(
    "QuestionElementId" INTEGER PRIMARY KEY,
    "Index" INTEGER,
    "QuestionIndex" INTEGER,
    "OrdinalNumber" INTEGER,
    "Code" TEXT,
    "Attribute" TEXT,
    "NextQuestionIndex" INTEGER,
    "TextId" INTEGER,
    "DictionaryId" INTEGER,
    "GroupIndex" INTEGER,
    "ChildQuestion" TEXT);

-- Saved answers (INSERT_REPORT_ANSWER); UPDATE_REPORT_DATA sets CommitState 1 = waiting to be sent.
CREATE TABLE "ReportAnswer"(
    "ReportAnswerId" INTEGER PRIMARY KEY,
    "AnswerIndex" INTEGER,
    "Fingerprint" TEXT,
    "ReportIndex" INTEGER,
    "ReportVersion" TEXT,
    "QuestionIndex" INTEGER,
    "QuestionElementIndex" INTEGER,
    "Value" TEXT,
    "Comment" TEXT,
    "SendDate" TEXT,
    "UserId" INTEGER,
    "CommitDate" TEXT,
    "Longitude" REAL,
    "Latitude" REAL,
    "CustomData" TEXT,
    "Guid" TEXT,
    "CommitState" INTEGER DEFAULT 0);

------------------------------------------------------------------------------------------------
-- Messages and documents
------------------------------------------------------------------------------------------------

CREATE TABLE "Message"(
    "MessageId" INTEGER PRIMARY KEY,
    "MailboxId" INTEGER,
    "Index" INTEGER,
    "Subject" TEXT,
    "Body" TEXT,
    "Sender" TEXT,
    "CreateDate" TEXT,
    "ReadState" INTEGER DEFAULT 0,
    "CommitState" INTEGER DEFAULT 0);

-- Attachment = Base64 content (MESSAGE_ATTACHMENT_DATA).
CREATE TABLE "MessageAttachment"(
    "AttachmentId" INTEGER PRIMARY KEY,
    "MessageId" INTEGER,
    "FileName" TEXT,
    "Extension" TEXT,
    "Attachment" TEXT,
    "CommitState" INTEGER DEFAULT 0);

-- Vehicle manuals (SELECT_MANUAL): Attachment = Base64 content.
CREATE TABLE "Manual"(
    "ManualId" INTEGER PRIMARY KEY,
    "Index" INTEGER,
    "Name" TEXT,
    "Attachment" TEXT,
    "AttachmentExtension" TEXT);

------------------------------------------------------------------------------------------------
-- Indices
------------------------------------------------------------------------------------------------

CREATE INDEX "IX_User_Active" ON "User"("Active");
CREATE INDEX "IX_LicenseModule_Module" ON "LicenseModule"("Module", "ApplicationName");
CREATE INDEX "IX_LocationData_CommitState" ON "LocationData"("CommitState");
CREATE INDEX "IX_GeofenceEvent_CommitState" ON "GeofenceEvent"("CommitState");
CREATE INDEX "IX_Report_Index" ON "Report"("Index");
CREATE INDEX "IX_ReportQuestion_ReportIndex" ON "ReportQuestion"("ReportIndex", "OrdinalNumber");
CREATE INDEX "IX_ReportQuestionElement_QuestionIndex" ON "ReportQuestionElement"("QuestionIndex", "OrdinalNumber");
CREATE INDEX "IX_ReportAnswer_AnswerIndex" ON "ReportAnswer"("AnswerIndex");
CREATE INDEX "IX_ReportAnswer_CommitState" ON "ReportAnswer"("CommitState");
CREATE INDEX "IX_Message_MailboxId" ON "Message"("MailboxId");
CREATE INDEX "IX_MessageAttachment_MessageId" ON "MessageAttachment"("MessageId");
CREATE INDEX "IX_Manual_Index" ON "Manual"("Index");

------------------------------------------------------------------------------------------------
-- Seed data
------------------------------------------------------------------------------------------------

-- Languages: ids = R.integer.ENGLISH ... BULGARIAN, Code = R.string.*_LANGUAGE.
-- Only English has texts here, so only English is active; SELECT_DICTIONARY_TEXT falls back to
-- English (1) for a language without the text.
INSERT INTO "DatabaseLanguage"("DatabaseLanguageId", "DatabaseLanguage", "Code", "Active", "Selected") VALUES
    (1, 'English', 'en', 1, 0),
    (2, 'Polski', 'pl', 0, 0),
    (3, 'Deutsch', 'de', 0, 0),
    (4, 'Français', 'fr', 0, 0),
    (5, 'Română', 'ro', 0, 0),
    (6, 'Magyar', 'hu', 0, 0),
    (7, 'Čeština', 'cs', 0, 0),
    (8, 'Slovenčina', 'sk', 0, 0),
    (9, 'Latviešu', 'lv', 0, 0),
    (10, 'Български', 'bg', 0, 0);

-- Copied only into an empty MobileOperator table (INSERT_ALL_LANGUAGES).
INSERT INTO "MobileOperator"("MobileOperatorId", "Name", "Active", "Selected") VALUES
    (1, 'Default', 1, 1);

-- Dictionary texts, English (DatabaseLanguageId 1).
-- DictionaryId -998 = R.integer.SYSTEM_DICTIONARY (also hard-coded for the permission screens),
-- -997 = INSTALLATION_DICTIONARY, 1 = USER_DICTIONARY.
INSERT INTO "DictionaryText"("DictionaryId", "DatabaseLanguageId", "TextId", "Text") VALUES
    -- login, password reset, desktop
    (-998, 1, 2, 'User name'),
    (-998, 1, 3, 'Password'),
    (-998, 1, 4, 'Log in'),
    (-998, 1, 6, 'Forgot your password?'),
    (-998, 1, 8, 'Reset password'),
    (-998, 1, 11, 'Desktop'),
    (-998, 1, 24, 'New password'),
    (-998, 1, 25, 'Repeat the new password'),
    (-998, 1, 26, 'Enter data'),
    (-998, 1, 27, 'The report was not found.'),
    (-998, 1, 29, 'Save'),
    (-998, 1, 30, 'The password has been changed. Log in with the new password.'),
    (-998, 1, 46, 'No data'),
    (-998, 1, 47, 'New message'),
    (-998, 1, 48, 'Reply'),
    (-998, 1, -979, 'Control number'),
    (-998, 1, -980, 'Login failed.'),
    (-998, 1, -973, 'Do you want to log out?'),
    (-998, 1, -999, 'Log out'),
    -- dialog buttons
    (-998, 1, -995, 'Yes'),
    (-998, 1, -994, 'No'),
    (-998, 1, -1000, 'Cancel'),
    -- missing application (String.format with the application name)
    (-998, 1, -998, '%s is not installed. Do you want to install it from Google Play?'),
    (-998, 1, -836, 'This function is not licensed.'),
    (-998, 1, -796, 'The configuration file was not found. Choose the mSpeed configuration file (mspeed.json).'),
    -- progress and network
    (-998, 1, -987, 'Retrieving data...'),
    (-998, 1, -951, 'Sending...'),
    (-998, 1, -950, 'Printing...'),
    (-998, 1, -890, 'No connection to the server. Check the network and try again.'),
    -- lists, scanners, reports, messages
    (-998, 1, -981, 'Scan'),
    (-998, 1, -905, 'Scan or type a barcode'),
    (-998, 1, -986, 'Subject'),
    (-998, 1, -982, 'Comment'),
    (-998, 1, -918, 'Send'),
    (-998, 1, -919, 'Dispatcher'),
    (-998, 1, -917, 'Refresh'),
    (-998, 1, -953, 'Camera'),
    (-998, 1, -952, 'Gallery'),
    (-998, 1, -967, 'Clear'),
    (-998, 1, -871, 'Sign in the field below.'),
    (-998, 1, -844, 'Save'),
    (-998, 1, -813, 'Get the current location'),
    (-998, 1, -784, 'No printer is selected. Choose a printer in the settings.'),
    (-998, 1, -783, 'Print'),
    (-998, 1, -764, 'Report the anomaly'),
    (-998, 1, -763, 'Description'),
    (-998, 1, -762, 'Choose the anomaly'),
    (-998, 1, -761, 'Length'),
    (-998, 1, -760, 'Width'),
    (-998, 1, -759, 'Height'),
    (-998, 1, -758, 'Weight'),
    (-998, 1, -757, 'Close'),
    (-998, 1, -756, 'Add'),
    -- permission screens (ContainerActivity.initializePermission, dictionary -998)
    (-998, 1, -747, 'mSpeed needs access to the storage to keep photos, documents and settings.'),
    (-998, 1, -746, 'Allow access to the storage'),
    (-998, 1, -745, 'mSpeed needs the phone state to identify this device.'),
    (-998, 1, -744, 'Allow access to the phone state'),
    (-998, 1, -749, 'mSpeed needs the location to record where reports and deliveries are made.'),
    (-998, 1, -748, 'Allow access to the location'),
    (-998, 1, -743, 'mSpeed needs the location in the background as well. Choose "Allow all the time".'),
    -- settings (SystemConfiguration title / subtitle)
    (-998, 1, -2, 'Full screen'),
    (-998, 1, -1, 'Hide the status and navigation bars'),
    (-998, 1, -4, 'Login'),
    (-998, 1, -3, 'Ask for the user and password at start'),
    (-998, 1, -6, 'Camera'),
    (-998, 1, -5, 'Take a photo'),
    (-998, 1, -983, 'Satellite limit'),
    (-998, 1, -984, 'Minimum number of GPS satellites for a position'),
    (-998, 1, -974, 'Card payment'),
    (-998, 1, -975, 'Payment terminal application'),
    (-998, 1, -969, 'Scan error sound'),
    (-998, 1, -972, 'Sound played when a scan fails'),
    (-998, 1, -961, 'Object visibility'),
    (-998, 1, -962, 'Show the objects on the lists'),
    (-998, 1, -954, 'Scanner button'),
    (-998, 1, -955, 'Show the camera scanner button'),
    (-998, 1, -866, 'List summary'),
    (-998, 1, -867, 'Show a summary below the lists'),
    (-998, 1, -864, 'List groups'),
    (-998, 1, -865, 'Group the list items under headers'),
    (-998, 1, -811, 'Animations'),
    (-998, 1, -812, 'Animate the screen changes'),
    (-998, 1, -801, 'Tablet'),
    (-998, 1, -802, 'Use the tablet layout'),
    (-998, 1, -787, 'Printer'),
    (-998, 1, -786, 'Bluetooth printer'),
    -- settings choices (CAMERA_CONFIGURATION_ENUM, ERROR_SCAN_SOUND_CONFIGURATION_ENUM)
    (-998, 1, -700, 'System camera'),
    (-998, 1, -701, 'renneRo cropper'),
    (-998, 1, -702, 'Microsoft Office Lens'),
    (-998, 1, -703, 'Default notification sound'),
    -- installation: database structure (StructureFragment; -3, -4, -5 are formats with the object name)
    (-997, 1, -1, 'Preparing the database'),
    (-997, 1, -2, 'Updating the database'),
    (-997, 1, -3, 'Creating table %s'),
    (-997, 1, -4, 'Creating index %s'),
    (-997, 1, -5, 'Adding column %s'),
    (-997, 1, -6, 'Copying the languages'),
    (-997, 1, -7, 'Copying the icons'),
    (-997, 1, -8, 'Copying the dictionary'),
    (-997, 1, -9, 'Writing the settings'),
    (-997, 1, -10, 'The database could not be prepared.'),
    -- installation: server (EndpointConfigurationFragment, ClientDeploymentFragment)
    (-997, 1, -11, 'Server configuration'),
    (-997, 1, -12, 'Server address'),
    (-997, 1, -15, 'Secure connection (HTTPS)'),
    (-997, 1, -16, 'Connect'),
    (-997, 1, -13, 'Configuring the application...'),
    (-997, 1, -14, 'The application has been configured. Start it again to log in.'),
    -- user dictionary texts used by the screens
    (1, 1, 56, 'Save'),
    (1, 1, 71, 'Delete'),
    (1, 1, 72, 'Attachments'),
    (1, 1, 85, 'With signature'),
    (1, 1, 86, 'Without signature');
