-- Stand-in for the Hive metastore database that db.hive.TableServices reads (c3p0.properties druid.hive.*).
-- Not Hive: only the three tables and the columns TableServices uses, in the metastore's own names.
-- TableServices joins COLUMNS_V2.CD_ID to TBLS.TBL_ID, so here a table's column descriptor id is its table id.
-- Load: mysql -uroot -e 'CREATE DATABASE IF NOT EXISTS hive' && mysql -uroot hive < stubs/hive/metastore.sql
DROP TABLE IF EXISTS `PARTITION_KEYS`;
DROP TABLE IF EXISTS `COLUMNS_V2`;
DROP TABLE IF EXISTS `TBLS`;
CREATE TABLE `TBLS` (
`TBL_ID` bigint(20) NOT NULL,
`CREATE_TIME` int(11) NOT NULL DEFAULT 0,
`DB_ID` bigint(20) DEFAULT NULL,
`OWNER` varchar(128) DEFAULT NULL,
`TBL_NAME` varchar(128) DEFAULT NULL,
`TBL_TYPE` varchar(128) DEFAULT NULL,
PRIMARY KEY (`TBL_ID`),
UNIQUE KEY `UNIQUETABLE` (`TBL_NAME`,`DB_ID`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
CREATE TABLE `COLUMNS_V2` (
`CD_ID` bigint(20) NOT NULL,
`COMMENT` varchar(256) DEFAULT NULL,
`COLUMN_NAME` varchar(128) NOT NULL,
`TYPE_NAME` varchar(4000) DEFAULT NULL,
`INTEGER_IDX` int(11) NOT NULL,
PRIMARY KEY (`CD_ID`,`COLUMN_NAME`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
CREATE TABLE `PARTITION_KEYS` (
`TBL_ID` bigint(20) NOT NULL,
`PKEY_COMMENT` varchar(4000) DEFAULT NULL,
`PKEY_NAME` varchar(128) NOT NULL,
`PKEY_TYPE` varchar(767) NOT NULL,
`INTEGER_IDX` int(11) NOT NULL,
PRIMARY KEY (`TBL_ID`,`PKEY_NAME`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
INSERT INTO `TBLS` (`TBL_ID`,`DB_ID`,`OWNER`,`TBL_NAME`,`TBL_TYPE`) VALUES (1,1,'admin','web_log','MANAGED_TABLE');
INSERT INTO `COLUMNS_V2` (`CD_ID`,`COLUMN_NAME`,`TYPE_NAME`,`INTEGER_IDX`) VALUES (1,'ip','string',0);
INSERT INTO `COLUMNS_V2` (`CD_ID`,`COLUMN_NAME`,`TYPE_NAME`,`INTEGER_IDX`) VALUES (1,'url','string',1);
INSERT INTO `COLUMNS_V2` (`CD_ID`,`COLUMN_NAME`,`TYPE_NAME`,`INTEGER_IDX`) VALUES (1,'bytes','bigint',2);
INSERT INTO `PARTITION_KEYS` (`TBL_ID`,`PKEY_NAME`,`PKEY_TYPE`,`INTEGER_IDX`) VALUES (1,'dt','string',0);
