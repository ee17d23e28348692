-- Stand-in for the firm's SQL Server (run by stubs/sqlserver/src/sqlserver/SqlServer.java in H2's
-- MSSQLServer mode): the tables and columns that the app's queries name, and the server's
-- functions and procedures, written in Java in SqlServer.java. The tables start empty.
CREATE SCHEMA DBO;
SET SCHEMA DBO;

-- kooperanci (dostawcy) i operacje, które wykonują
CREATE TABLE V01_BZR_98028 (_OID VARCHAR(40) PRIMARY KEY, Nazwa VARCHAR(100), NazwaSkrocona VARCHAR(50));
CREATE TABLE V01_BZR_98042 (_OID VARCHAR(40) PRIMARY KEY, Oiddostawcy VARCHAR(40), Oidoperacji VARCHAR(40), Wylaczony INT DEFAULT 0);
CREATE TABLE V01_BZR_98004 (_OID VARCHAR(40) PRIMARY KEY, Nazwa VARCHAR(100));

-- zlecenia produkcyjne i ich pozycje: detal, operacja, dział, ilość do wykonania
CREATE TABLE V01_BZR_98002 (_OID VARCHAR(40) PRIMARY KEY, NumerZlecenia INT, IloscSztuk INT);
CREATE TABLE ZP_TEST (OIDZP VARCHAR(40), OIDD VARCHAR(40), OIDO VARCHAR(40), OIDDZ VARCHAR(40), ldwz INT);

-- artykuły, detale, akcesoria (towary) i ich operacje
CREATE TABLE V01_BZR_98003 (_OID VARCHAR(40) PRIMARY KEY, NumerRysunku VARCHAR(50), Nazwa VARCHAR(100), Dzial VARCHAR(40));
CREATE TABLE V01_BZR_98013 (_OID VARCHAR(40) PRIMARY KEY, Oidartykulu VARCHAR(40), Oidoperacji VARCHAR(40), Oiddzialu VARCHAR(40), Uwagi VARCHAR(200), Kolejnosc INT, Oidkooperanta VARCHAR(40));
CREATE TABLE V01_BZR_98009 (_OID VARCHAR(40) PRIMARY KEY, Oidartdet VARCHAR(40), NrRysunku VARCHAR(50), NazwaDetalu VARCHAR(100));
CREATE TABLE V01_BZR_98006 (_OID VARCHAR(40) PRIMARY KEY, Oiddetalu VARCHAR(40), Oidoperacji VARCHAR(40), Oiddzialu VARCHAR(40), Uwagi VARCHAR(200), Kolejnosc INT, Oidkooperanta VARCHAR(40));
CREATE TABLE V01_BZR_98021 (_OID VARCHAR(40) PRIMARY KEY, Oidtowaruses VARCHAR(40));
CREATE TABLE V01_BZR_98007 (_OID VARCHAR(40) PRIMARY KEY, NazwaTowaru VARCHAR(100));
CREATE TABLE V01_BZR_98022 (_OID VARCHAR(40) PRIMARY KEY, Oidakcesoria VARCHAR(40), Oidoperacji VARCHAR(40), Oiddzialu VARCHAR(40), Uwagi VARCHAR(200), Kolejnosc INT, Oidkooperanta VARCHAR(40));

-- zlecenia kooperacyjne (ZK) i ich pozycje
CREATE TABLE V01_BZR_98050 (_OID VARCHAR(40) PRIMARY KEY, Rok INT, NumerK INT, Zakonczona INT DEFAULT 0, Oidkooperanta VARCHAR(40), Data TIMESTAMP, Uzytkownik VARCHAR(100), NrPracownika INT);
CREATE TABLE V01_BZR_98051 (_OID VARCHAR(40) PRIMARY KEY, Oidzleckoop VARCHAR(40), Oidzlecprod VARCHAR(40), Oidoperacji VARCHAR(40), Oiddetalu VARCHAR(40), IloscSztuk INT, scanned INT DEFAULT 0, Data TIMESTAMP, Uzytkownik VARCHAR(100), NrPracownika VARCHAR(20));

-- pliki (np. miniatury rysunków) dołączone do rekordów; the app names this table as [dbo].[...],
-- and H2 finds a schema in brackets by its exact case
CREATE SCHEMA "dbo";
CREATE TABLE "dbo".V01_FILEUPLOADS_0 (_OID VARCHAR(40) PRIMARY KEY, name VARCHAR(200), REFTABLE VARCHAR(40), REFOID VARCHAR(40), Status VARCHAR(1), LastModification TIMESTAMP);

CREATE ALIAS isEmptyStr FOR "sqlserver.SqlServer.isEmpty";
CREATE ALIAS isEmpty FOR "sqlserver.SqlServer.isEmpty";
CREATE ALIAS getSztInKOOP FOR "sqlserver.SqlServer.getSztInKOOP";
CREATE ALIAS fgetUwgOPArt FOR "sqlserver.SqlServer.fgetUwgOPArt";
CREATE ALIAS addNewKoopH FOR "sqlserver.SqlServer.addNewKoopH";
CREATE ALIAS setKOOPItem FOR "sqlserver.SqlServer.setKOOPItem";
CREATE ALIAS REVERSE FOR "sqlserver.SqlServer.reverse";
CREATE ALIAS STR FOR "sqlserver.SqlServer.str";
