-- Region package DE (small area around Dresden) for the backend stand-in (stubs/server/.../Backend.java).
-- Tables and columns as util.Airspaces.loadAirspaces reads them; polygons are comma-separated lists.
-- Airspace and circuit bounds are computed by Backend from lat/lng.
CREATE TABLE airports(id INTEGER PRIMARY KEY, icao TEXT, country TEXT, name TEXT, type TEXT, latitude REAL, longitude REAL, elevation INTEGER, elevationUnit TEXT);
CREATE TABLE runways(id INTEGER PRIMARY KEY, airport INTEGER, name TEXT, surface TEXT, length INTEGER, lengthUnit TEXT, width INTEGER, widthUnit TEXT);
CREATE TABLE frequencies(id INTEGER PRIMARY KEY, airport INTEGER, callsign TEXT, frequency TEXT, category TEXT, type TEXT);
CREATE TABLE compulsory_reporting_points(id INTEGER PRIMARY KEY, airport INTEGER, name TEXT, code TEXT, lat REAL, lng REAL);
CREATE TABLE circuits(id INTEGER PRIMARY KEY, airport INTEGER, name TEXT, type TEXT, lat TEXT, lng TEXT, altitude INTEGER, altitudeUnit TEXT, bound_north REAL, bound_west REAL, bound_south REAL, bound_east REAL);
CREATE TABLE airportmaps(id INTEGER PRIMARY KEY, airport INTEGER, type TEXT, name TEXT, remark TEXT, marking TEXT, note TEXT, composition TEXT, lat TEXT, lng TEXT);
CREATE TABLE airportmap_labels(id INTEGER PRIMARY KEY, airportmap INTEGER, data TEXT, angle REAL, lat REAL, lng REAL);
CREATE TABLE contacts(id INTEGER PRIMARY KEY, airport INTEGER, name TEXT, type TEXT, data TEXT);
CREATE TABLE usage_limitations(id INTEGER PRIMARY KEY, airport INTEGER, code TEXT, aircraft_type TEXT, flightclass_rule TEXT, flightclass_mil TEXT, flightclass_origin TEXT);
CREATE TABLE airspaces(id INTEGER PRIMARY KEY, country TEXT, name TEXT, category TEXT, ceiling TEXT, ceilingUnit TEXT, ceilingRef TEXT, floor TEXT, floorUnit TEXT, floorRef TEXT, lat TEXT, lng TEXT, bound_north REAL, bound_west REAL, bound_south REAL, bound_east REAL);
CREATE TABLE navaids(id INTEGER PRIMARY KEY, country TEXT, name TEXT, type TEXT, callsign TEXT, latitude REAL, longitude REAL, elevation INTEGER, elevationUnit TEXT, frequency TEXT, channel TEXT, range TEXT, rangeUnit TEXT);
CREATE TABLE reporting_points(id INTEGER PRIMARY KEY, country TEXT, name TEXT UNIQUE, lat REAL, lng REAL);
CREATE TABLE ifr_reporting_points(id INTEGER PRIMARY KEY, country TEXT, name TEXT UNIQUE, lat REAL, lng REAL);
CREATE TABLE firs(id INTEGER PRIMARY KEY, country TEXT, name TEXT, callsign TEXT, frequency TEXT, lat TEXT, lng TEXT);
CREATE TABLE elevations(country TEXT, elevation INTEGER, lat REAL, lng REAL, PRIMARY KEY (lat, lng));

INSERT INTO airports VALUES
 (1, 'EDDC', 'DE', 'DRESDEN', 'INTL_APT', 51.1328, 13.7672, 755, 'FT'),
 (2, 'EDAK', 'DE', 'GROSSENHAIN', 'AF_CIVIL', 51.3081, 13.5556, 417, 'FT'),
 (3, 'EDAR', 'DE', 'PIRNA-PRATZSCHWITZ', 'AF_CIVIL', 50.9792, 13.9094, 390, 'FT'),
 (4, 'EDCM', 'DE', 'KAMENZ', 'AF_CIVIL', 51.2969, 14.1275, 495, 'FT');

INSERT INTO runways VALUES
 (1, 1, '04/22', 'CONC', 2850, 'M', 60, 'M'),
 (2, 2, '11/29', 'ASPH', 2400, 'M', 30, 'M'),
 (3, 2, '11L/29R', 'GRAS', 800, 'M', 50, 'M'),
 (4, 3, '11/29', 'GRAS', 860, 'M', 30, 'M'),
 (5, 4, '08/26', 'ASPH', 1300, 'M', 20, 'M');

INSERT INTO frequencies VALUES
 (1, 1, 'DRESDEN TOWER', '119.030', 'COMMUNICATION', 'TOWER'),
 (2, 1, 'DRESDEN GROUND', '121.760', 'COMMUNICATION', 'GROUND'),
 (3, 1, 'DRESDEN ATIS', '120.930', 'INFORMATION', 'ATIS'),
 (4, 1, 'ILS 22 IDRE', '110.550', 'NAVIGATION', 'ILS'),
 (5, 2, 'GROSSENHAIN INFO', '122.830', 'COMMUNICATION', 'INFO'),
 (6, 3, 'PIRNA INFO', '118.930', 'COMMUNICATION', 'INFO'),
 (7, 4, 'KAMENZ INFO', '123.430', 'COMMUNICATION', 'INFO');

INSERT INTO compulsory_reporting_points VALUES
 (1, 1, 'NOVEMBER', 'N', 51.2300, 13.8300),
 (2, 1, 'SIERRA', 'S', 51.0300, 13.7000),
 (3, 1, 'WHISKEY', 'W', 51.1600, 13.5500),
 (4, 1, 'ECHO', 'E', 51.1000, 13.9600);

INSERT INTO circuits VALUES
 (1, 2, 'EDAK 29', 'LEFT', '51.3120,51.3200,51.3105,51.3025,51.3120', '13.5250,13.5360,13.5880,13.5770,13.5250', 1400, 'FT', NULL, NULL, NULL, NULL),
 (2, 3, 'EDAR 29', 'RIGHT', '50.9760,50.9680,50.9730,50.9810,50.9760', '13.8900,13.9000,13.9300,13.9200,13.8900', 1400, 'FT', NULL, NULL, NULL, NULL),
 (3, 4, 'EDCM 26', 'LEFT', '51.2990,51.3070,51.3050,51.2970,51.2990', '14.1000,14.1010,14.1560,14.1550,14.1000', 1500, 'FT', NULL, NULL, NULL, NULL);

INSERT INTO airportmaps VALUES
 (1, 2, 'RUNWAY', '11/29', NULL, NULL, NULL, 'ASPH', '51.3125,51.3130,51.3037,51.3032,51.3125', '13.5390,13.5396,13.5722,13.5716,13.5390'),
 (2, 2, 'APRON', 'APRON', NULL, NULL, NULL, 'CONC', '51.3060,51.3060,51.3050,51.3050,51.3060', '13.5560,13.5600,13.5600,13.5560,13.5560');
INSERT INTO airportmap_labels VALUES
 (1, 1, '29', 112.0, 51.3036, 13.5712),
 (2, 1, '11', 292.0, 51.3127, 13.5400);

INSERT INTO contacts VALUES
 (1, 1, 'DRESDEN AIRPORT', 'PHONE', '+49 351 8810'),
 (2, 2, 'FLUGPLATZ GROSSENHAIN', 'PHONE', '+49 3522 500000');
INSERT INTO usage_limitations VALUES
 (1, 2, 'PPR', 'ALL', 'VFR', 'CIVIL', 'ALL');

INSERT INTO airspaces VALUES
 (1, 'DE', 'DRESDEN CTR', 'CTR', '2500', 'FT', 'MSL', '0', 'FT', 'GND', '51.2200,51.2200,51.1300,51.0500,51.0500,51.1300,51.2200', '13.6800,13.8400,13.9300,13.8400,13.6800,13.6000,13.6800', NULL, NULL, NULL, NULL),
 (2, 'DE', 'DRESDEN D', 'D', '4500', 'FT', 'MSL', '2500', 'FT', 'MSL', '51.2800,51.2800,51.1300,50.9900,50.9900,51.1300,51.2800', '13.6300,13.8900,14.0300,13.8900,13.6300,13.5000,13.6300', NULL, NULL, NULL, NULL),
 (3, 'DE', 'DRESDEN C', 'C', '100', 'FL', 'MSL', '4500', 'FT', 'MSL', '51.3300,51.3300,51.1300,50.9300,50.9300,51.1300,51.3300', '13.5800,13.9400,14.1300,13.9400,13.5800,13.4000,13.5800', NULL, NULL, NULL, NULL),
 (4, 'DE', 'DRESDEN E', 'E', '100', 'FL', 'MSL', '1000', 'FT', 'GND', '51.4500,51.4500,50.8500,50.8500,51.4500', '13.3500,14.3500,14.3500,13.3500,13.3500', NULL, NULL, NULL, NULL),
 (5, 'DE', 'TMZ DRESDEN', 'TMZ', '4500', 'FT', 'MSL', '2500', 'FT', 'MSL', '51.0500,51.0500,50.9800,50.9800,51.0500', '13.6000,13.7600,13.7600,13.6000,13.6000', NULL, NULL, NULL, NULL),
 (6, 'DE', 'RMZ KAMENZ', 'RMZ', '1000', 'FT', 'GND', '0', 'FT', 'GND', '51.3200,51.3200,51.2750,51.2750,51.3200', '14.0800,14.1800,14.1800,14.0800,14.0800', NULL, NULL, NULL, NULL),
 (7, 'DE', 'ED-R KOENIGSBRUECK', 'RESTRICTED', '3500', 'FT', 'MSL', '0', 'FT', 'GND', '51.3100,51.3100,51.2300,51.2300,51.3100', '13.8800,14.0000,14.0000,13.8800,13.8800', NULL, NULL, NULL, NULL),
 (8, 'DE', 'ED-D OSTERZGEBIRGE', 'DANGER', '5500', 'FT', 'MSL', '0', 'FT', 'GND', '50.9200,50.9200,50.8600,50.8600,50.9200', '13.9500,14.1500,14.1500,13.9500,13.9500', NULL, NULL, NULL, NULL);

INSERT INTO navaids VALUES
 (1, 'DE', 'DRESDEN', 'DVOR-DME', 'DRN', 51.1410, 13.7350, 745, 'FT', '114.050', '87X', '100', 'NM'),
 (2, 'DE', 'KAMENZ', 'NDB', 'KMZ', 51.2800, 14.0900, 520, 'FT', '372.000', NULL, '25', 'NM');

INSERT INTO reporting_points VALUES
 (1, 'DE', 'MEISSEN', 51.1633, 13.4730),
 (2, 'DE', 'RADEBERG', 51.1167, 13.9167),
 (3, 'DE', 'FREITAL', 51.0000, 13.6500),
 (4, 'DE', 'KOENIGSBRUECK', 51.2640, 13.9050);

INSERT INTO ifr_reporting_points VALUES
 (1, 'DE', 'ODLAX', 51.3800, 13.6200),
 (2, 'DE', 'TOBSU', 50.9200, 13.5200);

INSERT INTO firs VALUES
 (1, 'DE', 'EDWW BREMEN', 'BREMEN INFORMATION', '119.650 MHZ', '51.4500,51.4500,51.2500,51.2500,51.4500', '13.3500,14.3500,14.3500,13.3500,13.3500'),
 (2, 'DE', 'EDMM MUENCHEN', 'MUENCHEN INFORMATION', '126.950 MHZ', '51.2500,51.2500,50.8500,50.8500,51.2500', '13.3500,14.3500,14.3500,13.3500,13.3500');
