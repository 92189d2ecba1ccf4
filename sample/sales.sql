-- Sample star schema for the MDX engine: sales by time, product and store.
CREATE TABLE TIME_DIM (TIME_ID INT PRIMARY KEY, YEAR INT, QUARTER VARCHAR(2), MONTH VARCHAR(3), MONTH_NO INT);
CREATE TABLE PRODUCT (PRODUCT_ID INT PRIMARY KEY, CATEGORY VARCHAR(20), PRODUCT_NAME VARCHAR(20));
CREATE TABLE STORE (STORE_ID INT PRIMARY KEY, REGION VARCHAR(20), CITY VARCHAR(20));
CREATE TABLE SALES_FACT (TIME_ID INT REFERENCES TIME_DIM, PRODUCT_ID INT REFERENCES PRODUCT, STORE_ID INT REFERENCES STORE, UNITS INT, AMOUNT DECIMAL(10,2));
INSERT INTO TIME_DIM VALUES (1, 2003, 'Q1', 'Jan', 1), (2, 2003, 'Q1', 'Feb', 2), (3, 2003, 'Q1', 'Mar', 3), (4, 2003, 'Q2', 'Apr', 4), (5, 2003, 'Q2', 'May', 5), (6, 2003, 'Q2', 'Jun', 6), (7, 2003, 'Q3', 'Jul', 7), (8, 2003, 'Q3', 'Aug', 8), (9, 2003, 'Q3', 'Sep', 9), (10, 2003, 'Q4', 'Oct', 10), (11, 2003, 'Q4', 'Nov', 11), (12, 2003, 'Q4', 'Dec', 12), (13, 2004, 'Q1', 'Jan', 1), (14, 2004, 'Q1', 'Feb', 2), (15, 2004, 'Q1', 'Mar', 3), (16, 2004, 'Q2', 'Apr', 4), (17, 2004, 'Q2', 'May', 5), (18, 2004, 'Q2', 'Jun', 6), (19, 2004, 'Q3', 'Jul', 7), (20, 2004, 'Q3', 'Aug', 8), (21, 2004, 'Q3', 'Sep', 9), (22, 2004, 'Q4', 'Oct', 10), (23, 2004, 'Q4', 'Nov', 11), (24, 2004, 'Q4', 'Dec', 12);
INSERT INTO PRODUCT VALUES (1, 'Drinks', 'Cola'), (2, 'Drinks', 'Juice'), (3, 'Food', 'Bread'), (4, 'Food', 'Cheese');
INSERT INTO STORE VALUES (1, 'East', 'Boston'), (2, 'East', 'New York'), (3, 'West', 'Denver');
INSERT INTO SALES_FACT VALUES
  (11, 2, 2, 2, 6.50),
  (3, 1, 2, 19, 38.50),
  (2, 2, 1, 3, 9.50),
  (14, 4, 1, 8, 40.50),
  (3, 4, 1, 19, 95.50),
  (4, 2, 3, 19, 57.50),
  (2, 4, 1, 8, 40.50),
  (2, 2, 2, 14, 42.50),
  (5, 1, 3, 10, 20.50),
  (18, 2, 1, 19, 57.50),
  (19, 2, 2, 4, 12.50),
  (18, 1, 3, 2, 4.50),
  (20, 2, 2, 18, 54.50),
  (14, 3, 2, 19, 76.50),
  (15, 3, 2, 8, 32.50),
  (6, 2, 1, 19, 57.50),
  (10, 4, 2, 15, 75.50),
  (10, 1, 1, 17, 34.50),
  (14, 2, 2, 5, 15.50),
  (16, 4, 1, 3, 15.50),
  (18, 3, 2, 12, 48.50),
  (20, 4, 3, 15, 75.50),
  (3, 1, 2, 16, 32.50),
  (23, 1, 1, 10, 20.50),
  (21, 4, 2, 13, 65.50),
  (22, 3, 1, 15, 60.50),
  (12, 2, 3, 4, 12.50),
  (16, 1, 1, 10, 20.50),
  (5, 2, 2, 13, 39.50),
  (16, 1, 1, 15, 30.50),
  (13, 3, 1, 14, 56.50),
  (18, 3, 3, 14, 56.50),
  (12, 4, 1, 5, 25.50),
  (3, 2, 1, 8, 24.50),
  (22, 2, 1, 16, 48.50),
  (19, 2, 2, 10, 30.50);
