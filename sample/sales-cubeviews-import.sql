-- Imports the sample's Cube Views metadata (sales-cubeviews.xml) into a database enabled for the DB2 Cube Views stand-in.
CALL DB2INFO.MD_MESSAGE('<olap:request xmlns:olap="http://www.ibm.com/olap" version="8.2.3.1.0"><import mode="create new"/></olap:request>', FILE_READ('sample/sales-cubeviews.xml', NULL));
