-- Stand-in for db2mdapi.sql of DB2 Cube Views, which enables a database for Cube Views: makes the
-- metadata catalog table DB2INFO.MD_OBJECTS and registers the stored procedure DB2INFO.MD_MESSAGE
-- as an H2 alias of db2info.MdMessage.call.  Run once per H2 database (org.h2.tools.RunScript).
CREATE SCHEMA IF NOT EXISTS DB2INFO;
CREATE TABLE IF NOT EXISTS DB2INFO.MD_OBJECTS (OBJTYPE VARCHAR(30), OBJSCHEMA VARCHAR(128), OBJNAME VARCHAR(128), XML CLOB,
  PRIMARY KEY (OBJTYPE, OBJSCHEMA, OBJNAME));
CREATE ALIAS IF NOT EXISTS DB2INFO.MD_MESSAGE FOR 'db2info.MdMessage.call';
