-- realTime web console: schema and initial rows of the app's MariaDB/MySQL database.
-- InstallServices.initDB replays this file after creating the database; its reader
-- skips blank lines and lines starting with "--", joins lines with no separator until one ends
-- with ";", and splits a one-line "INSERT INTO ... VALUES (...),(...);" into one INSERT per row.
-- So: comments only on their own lines starting at column 0, one INSERT per line, a space
-- after VALUES, no function calls or ")," inside values. No foreign keys.
SET NAMES utf8;
SET FOREIGN_KEY_CHECKS=0;

-- t_version : VersionServices, UpgradeServlet (upgrade bookkeeping; url = web node IP)
CREATE TABLE `t_version` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`version` varchar(64) NOT NULL,
`url` varchar(64) DEFAULT NULL COMMENT 'host IP of the web node',
`remark` text COMMENT 'readme.txt of the upgrade package',
`status` varchar(32) DEFAULT NULL COMMENT 'upload|baking|bakstatus_success|bakstatus_faild|bakfailed|upgradeing|upfailed|upsuccess',
`rollback` varchar(255) DEFAULT NULL,
`logs` longtext,
`updatetime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_version_url` (`version`,`url`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_webLog : WebLogServices (deprecated; DataCache.webLogQueue is filled but never drained)
CREATE TABLE `t_webLog` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`ip` varchar(64) DEFAULT NULL,
`userId` int(11) DEFAULT NULL,
`account` varchar(64) DEFAULT NULL,
`content` text,
`type` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_org : organisation tree (sys.OrgServices; NodeServices.selectListByOrgId reads nodeId; path, type, createTime: legacy db.OrgServices)
CREATE TABLE `t_org` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`pid` int(11) NOT NULL DEFAULT '0',
`name` varchar(255) DEFAULT NULL,
`fullName` varchar(1024) DEFAULT NULL,
`nodeId` int(11) DEFAULT NULL COMMENT 't_node.id bound to this org',
`path` varchar(255) DEFAULT NULL COMMENT 'legacy db.OrgServices',
`type` varchar(32) DEFAULT NULL COMMENT 'legacy db.OrgServices',
`createTime` datetime DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`updateAccount` varchar(64) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_org_pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_project : ProjectServices; sub-selects and joins in the Analytics, Datasource, Flow, FlowStatus and Hbase services
CREATE TABLE `t_project` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_project_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_analytics : AnalyticsServices, HbaseServices, OrgServices.countDsID, DatasourceServices.stat/selectChartTitle, WindowServices
CREATE TABLE `t_analytics` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`projectId` int(11) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL,
`sql` longtext,
`status` varchar(32) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`containDatasource` text,
`outputFields` text,
`isLanding` varchar(16) DEFAULT NULL,
`addLuceneIndex` varchar(16) DEFAULT NULL,
`anaMethod` varchar(64) DEFAULT NULL,
`indexName` varchar(255) DEFAULT NULL,
`periodJSON` text,
`hbaseTableName` varchar(255) DEFAULT NULL,
`dsID` int(11) DEFAULT NULL COMMENT 'legacy: OrgServices.countDsID, selectChartTitle',
`onOff` varchar(16) DEFAULT NULL COMMENT 'legacy: WindowServices (enable)',
PRIMARY KEY (`id`),
KEY `idx_ana_project` (`projectId`),
KEY `idx_ana_uid` (`createUid`),
KEY `idx_ana_index` (`indexName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_analyticsResult : AnalyticsResultServices (+ AnalyticsServlet). id = statement number inside a job (explicitly inserted, not auto).
CREATE TABLE `t_analyticsResult` (
`jobId` varchar(64) NOT NULL COMMENT 'UUID of one analysis run',
`id` int(11) NOT NULL COMMENT '1..n = position of the statement in the job',
`anaId` int(11) DEFAULT NULL,
`sql` longtext,
`log` longtext,
`resultFmt` text,
`result` longtext,
`submitTime` datetime DEFAULT NULL,
`startTime` datetime DEFAULT NULL,
`endTime` datetime DEFAULT NULL,
`execTime` varchar(32) DEFAULT NULL COMMENT 'seconds, formatted 0.00',
`status` varchar(32) DEFAULT NULL COMMENT 'running|success|faild',
`jobType` varchar(32) DEFAULT NULL,
`tableName` varchar(255) DEFAULT NULL,
PRIMARY KEY (`jobId`,`id`),
KEY `idx_anares_ana` (`anaId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_datasource : DatasourceServices (deprecated but still used by DataCache/servlets), AnalyticsServices.indexNameExist, HbaseServices
CREATE TABLE `t_datasource` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`projectId` int(11) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL COMMENT 'add|running|stoped|orig; must not be NULL for selectPagerList',
`source` varchar(32) DEFAULT NULL COMMENT 'upload|offLine|realTime; must not be NULL for selectPagerList',
`sourceType` varchar(64) DEFAULT NULL,
`sourceDetail` longtext COMMENT 'JSON',
`field_seting` longtext COMMENT 'JSON (sic)',
`dataSavePath` varchar(1024) DEFAULT NULL,
`interval` varchar(64) DEFAULT NULL COMMENT 'reserved word; only read via SELECT *',
`delimited` varchar(32) DEFAULT NULL,
`delimitedColumnNum` varchar(16) DEFAULT NULL,
`firstColumnName` varchar(255) DEFAULT NULL,
`lgnoreStr` varchar(255) DEFAULT NULL,
`strPosition` varchar(64) DEFAULT NULL,
`className` varchar(255) DEFAULT NULL,
`charset` varchar(32) DEFAULT NULL,
`onOff` varchar(16) DEFAULT NULL COMMENT 'enable',
`remark` text,
`tags` varchar(1024) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`ruleConf` longtext COMMENT 'JSON RuleConf',
`validDay` int(11) NOT NULL DEFAULT '0',
`addLuceneIndex` varchar(16) DEFAULT NULL,
`tableName` varchar(255) DEFAULT NULL,
`accelerate` varchar(16) DEFAULT NULL COMMENT 'true|false as text',
PRIMARY KEY (`id`),
KEY `idx_ds_project` (`projectId`),
KEY `idx_ds_uid` (`createUid`),
KEY `idx_ds_table` (`tableName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_window : WindowServices, DatasourceServices.isSendCommond/selectChartTitle, StageServices (legacy streaming windows)
CREATE TABLE `t_window` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`analyticsID` int(11) DEFAULT NULL,
`dsid` int(11) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`windowLength` varchar(32) DEFAULT NULL COMMENT 'ms',
`windowInterval` varchar(32) DEFAULT NULL COMMENT 'ms; read with getInt too',
PRIMARY KEY (`id`),
KEY `idx_win_ana` (`analyticsID`),
KEY `idx_win_ds` (`dsid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_stage : StageServices, WindowServices, DatasourceServices.selectChartTitle, TriggerServices.selectTrigger (legacy)
CREATE TABLE `t_stage` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`analytics_id` int(11) DEFAULT NULL,
`window_id` int(11) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`p_stageid` int(11) NOT NULL DEFAULT '0',
`sql` longtext,
`field_seting` longtext,
PRIMARY KEY (`id`),
KEY `idx_stage_win` (`window_id`,`p_stageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_task : TaskServices, DatasourceServices, TriggerServices.selectById2 (type dataSource|analysis|alert; dsId = datasource/analysis/trigger id)
CREATE TABLE `t_task` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`pid` varchar(64) DEFAULT NULL,
`dsId` int(11) DEFAULT NULL,
`groupId` int(11) DEFAULT NULL COMMENT 'task group id',
`triggerId` int(11) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL,
`scheduled` varchar(32) DEFAULT NULL,
`periodType` varchar(32) DEFAULT NULL,
`cron` varchar(128) DEFAULT NULL,
`priority` varchar(32) DEFAULT NULL,
`onLine` varchar(16) DEFAULT NULL COMMENT 'on|off',
`status` varchar(32) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`remark` text,
PRIMARY KEY (`id`),
KEY `idx_task_ds` (`dsId`,`type`),
KEY `idx_task_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_run_info : TaskRunHistoryServices, TaskServices (read only here; written by the backend). `id` is an added surrogate key.
CREATE TABLE `t_run_info` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`task_id` int(11) NOT NULL,
`period` varchar(64) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL,
`starttime` varchar(32) DEFAULT NULL,
`stoptime` varchar(32) DEFAULT NULL,
`outputPathPos` varchar(1024) DEFAULT NULL,
`logInfo` longtext,
PRIMARY KEY (`id`),
KEY `idx_run_task_period` (`task_id`,`period`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_configure : ConfigureServices (per-node copy of configuration keys)
CREATE TABLE `t_configure` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`nodeId` int(11) DEFAULT NULL,
`type` varchar(64) DEFAULT NULL,
`fileName` varchar(255) DEFAULT NULL,
`key` varchar(255) DEFAULT NULL,
`value` text,
`valueDef` text,
`remark` text,
`status` varchar(32) DEFAULT NULL,
`updateFlag` varchar(8) DEFAULT NULL,
`updateCount` int(11) NOT NULL DEFAULT '0',
`updateOk` int(11) NOT NULL DEFAULT '0',
`createUid` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_conf_node_file` (`nodeId`,`fileName`),
KEY `idx_conf_file_key` (`fileName`,`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_configuredef : ConfigureServices (configuration catalogue, seeded below)
CREATE TABLE `t_configuredef` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`flag` int(11) DEFAULT NULL COMMENT '1=backend service,2=ES service,3=bus service (queried as string)',
`folder` varchar(255) DEFAULT NULL,
`type` varchar(64) DEFAULT NULL,
`fileName` varchar(255) DEFAULT NULL,
`description` varchar(255) DEFAULT NULL,
`key` varchar(255) DEFAULT NULL,
`value` text,
`valueDef` text,
`remark` text,
`status` varchar(32) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_confdef_flag_folder` (`flag`,`folder`),
KEY `idx_confdef_file_key` (`fileName`,`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_connConf : ConnConfServices (ftp/scp/mysql/oracle/SqlServer/db2/hbase connections; conf = JSON, password DES-encrypted)
CREATE TABLE `t_connConf` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`conf` text,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_connconf_type` (`type`),
KEY `idx_connconf_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_esIndex : EsIndexServices (one row per ES index/type; columnNames = JSON [{COLUMN_NAME,TYPE_NAME}])
CREATE TABLE `t_esIndex` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL,
`charset` varchar(32) DEFAULT NULL,
`indexName` varchar(255) DEFAULT NULL,
`tableName` varchar(255) DEFAULT NULL,
`columnNames` longtext,
`createAccount` varchar(64) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`categoryId` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`id`),
KEY `idx_es_index_table` (`indexName`,`tableName`),
KEY `idx_es_uid` (`createUid`),
KEY `idx_es_category` (`categoryId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_hdfsPrivilege : HdfsPrivilegeServices (deprecated), EsIndexServices.selectByPath
CREATE TABLE `t_hdfsPrivilege` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`connType` varchar(32) DEFAULT NULL,
`tableName` varchar(255) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL,
`path` varchar(512) DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_hdfspriv_path` (`path`(255)),
KEY `idx_hdfspriv_table` (`tableName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_flow : FlowServices, FlowCompServices, FlowStatusServices (config = JSON list of components)
CREATE TABLE `t_flow` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL,
`projectId` int(11) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`config` longtext,
`status` varchar(32) DEFAULT 'offline' COMMENT 'online|offline',
`runStatus` varchar(32) DEFAULT NULL,
`createtime` datetime DEFAULT NULL COMMENT 'parsed as yyyy-MM-dd; must not be NULL',
`createAccount` varchar(64) DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`updateAccount` varchar(64) DEFAULT NULL,
`periodType` varchar(32) DEFAULT NULL COMMENT 'minute|hour|day|month|week|...',
`cron` varchar(128) DEFAULT NULL,
`nodeId` int(11) DEFAULT NULL,
`relyMySelf` varchar(16) DEFAULT NULL,
`cronMaxThreads` int(11) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`shared` varchar(1) DEFAULT 'n' COMMENT 'y = visible to all users',
`isTemplate` varchar(1) DEFAULT 'n' COMMENT 'insert() does not set it; counts filter on n',
PRIMARY KEY (`id`),
KEY `idx_flow_project` (`projectId`),
KEY `idx_flow_node` (`nodeId`,`status`),
KEY `idx_flow_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_flowComp : FlowCompServices, FlowServices.copy, FlowStatusServices (activated='true' filters status queries)
CREATE TABLE `t_flowComp` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`flowId` int(11) DEFAULT NULL,
`code` varchar(64) DEFAULT NULL COMMENT 'toEs|realtimeReceive|simpleCustom|...',
`name` varchar(255) DEFAULT NULL,
`config` longtext,
`version` varchar(32) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL,
`activated` varchar(8) DEFAULT 'true' COMMENT 'default assumed; insert() does not set it',
`createtime` datetime DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`updatetime` datetime DEFAULT NULL,
`updateAccount` varchar(64) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_flowcomp_flow` (`flowId`),
KEY `idx_flowcomp_code` (`code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_flowStatus : FlowStatusServices (read-only here, written by the backend nodes). NB deleteById uses `t_flowstatus`.
CREATE TABLE `t_flowStatus` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`flowId` int(11) NOT NULL,
`flowCompId` int(11) DEFAULT NULL,
`period` varchar(64) DEFAULT NULL COMMENT 'once|rt|<period string>',
`status` varchar(32) DEFAULT NULL COMMENT 'wait|running|success|failed|canceling',
`returnCode` int(11) DEFAULT NULL,
`runTime` bigint(20) DEFAULT NULL COMMENT 'epoch millis (Long.valueOf)',
`stopTime` bigint(20) DEFAULT NULL COMMENT 'epoch millis; NULL while running',
`log` longtext,
`historyFlag` varchar(1) DEFAULT '0',
`runNode` int(11) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_fs_flow_period` (`flowId`,`period`),
KEY `idx_fs_comp` (`flowCompId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_keyvalueMain : KeyValueMainServices; joined by KeyValueItemServices
CREATE TABLE `t_keyvalueMain` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`field` varchar(255) DEFAULT NULL,
`dsId` int(11) NOT NULL DEFAULT '0',
`createUid` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_kvmain_ds` (`dsId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_keyvalueItem : KeyValueItemServices (dictionary entries of a t_keyvalueMain field)
CREATE TABLE `t_keyvalueItem` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`kvMainId` int(11) DEFAULT NULL,
`key` varchar(255) DEFAULT NULL,
`value` text,
`dsId` int(11) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_kvitem_main` (`kvMainId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_monitor : MonitorServices (monitor definitions used by triggers)
CREATE TABLE `t_monitor` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL COMMENT 'es|hbase',
`target` varchar(64) DEFAULT NULL,
`polyMethod` varchar(32) DEFAULT NULL,
`colName` varchar(255) DEFAULT NULL,
`remark` text,
`cond` longtext COMMENT 'ES query JSON or SQL',
`rangeType` varchar(32) DEFAULT NULL,
`startTime` varchar(64) DEFAULT NULL,
`stopTime` varchar(64) DEFAULT NULL,
`datetimeField` varchar(255) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`maxMin` varchar(64) DEFAULT NULL,
`groupFields` varchar(1024) DEFAULT NULL,
`quota` varchar(255) DEFAULT NULL,
`quotaFunc` varchar(32) DEFAULT NULL,
`index` varchar(255) DEFAULT NULL COMMENT 'reserved word',
`categoryId` int(11) NOT NULL DEFAULT '0',
`time` varchar(255) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_monitor_uid` (`createUid`),
KEY `idx_monitor_category` (`categoryId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_node : NodeServices, DruidSingle.saveInstallNode, FlowServices/FlowStatusServices/TriggerServices joins
CREATE TABLE `t_node` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`serverID` int(11) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL COMMENT 'server|api|node|elasticsearch|spider',
`name` varchar(255) DEFAULT NULL,
`ip` varchar(64) DEFAULT NULL,
`port` int(11) DEFAULT NULL,
`key` varchar(255) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL COMMENT 'success|failure|NULL',
`startStopStatus` varchar(16) DEFAULT NULL COMMENT 'started|stoped',
`flowNum` int(11) NOT NULL DEFAULT '0',
`successTotal` int(11) NOT NULL DEFAULT '0',
`faildTotal` int(11) NOT NULL DEFAULT '0',
`createtime` datetime DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`updatetime` datetime DEFAULT NULL,
`updateAccount` varchar(64) DEFAULT NULL,
`sshPort` int(11) DEFAULT NULL,
`cpuResources` int(11) NOT NULL DEFAULT '0',
`memoryResources` varchar(32) DEFAULT NULL COMMENT 'numeric text, SUM()ed',
PRIMARY KEY (`id`),
KEY `idx_node_server` (`serverID`,`type`),
KEY `idx_node_ip` (`ip`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_server : ServerServices, NodeServices (hosts; rootPwd DES-encrypted)
CREATE TABLE `t_server` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`host` varchar(64) DEFAULT NULL,
`rootPwd` varchar(255) DEFAULT NULL,
`sshdPort` varchar(16) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL COMMENT 'add|success',
`communicatePort` int(11) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_server_host` (`host`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_script : ScriptServices
CREATE TABLE `t_script` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`remark` text,
`version` varchar(32) DEFAULT NULL,
`filePath` varchar(1024) DEFAULT NULL,
`mainFile` varchar(255) DEFAULT NULL,
`scriptClassName` varchar(255) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL,
`params` text,
`createAccount` varchar(64) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_script_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_share : ShareServices (sharing of hbase tables / es indices / hdfs dirs)
CREATE TABLE `t_share` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL COMMENT 'hbase|es|hdfs',
`resources` varchar(512) DEFAULT NULL,
`esType` varchar(255) DEFAULT NULL,
`shareType` varchar(32) DEFAULT NULL COMMENT 'shareToUsers|shareToOrg',
`shareUsers` text COMMENT 'comma separated accounts',
`orgId` int(11) DEFAULT NULL,
`status` varchar(8) DEFAULT 'y' COMMENT 'default assumed; insert() does not set it, reads filter y',
`createUid` int(11) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_share_res` (`resources`(255),`type`),
KEY `idx_share_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_sourceType : SourceTypeServices
CREATE TABLE `t_sourceType` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`sourceType` longtext COMMENT 'JSON',
`createUid` int(11) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_trigger : TriggerServices, WindowServices.getWindowInterval (strategy = JSON referencing t_monitor ids)
CREATE TABLE `t_trigger` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`status` varchar(16) DEFAULT NULL COMMENT 'on = active',
`strategy` longtext,
`periodType` varchar(32) DEFAULT NULL,
`cron` varchar(128) DEFAULT NULL,
`notice` text,
`priority` varchar(16) DEFAULT NULL COMMENT 'high|middle|low',
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
`shellFile` varchar(1024) DEFAULT NULL,
`noticeTemplate` text,
`maxTimes` int(11) NOT NULL DEFAULT '0',
`categoryId` int(11) NOT NULL DEFAULT '0',
`nodeId` int(11) DEFAULT NULL,
`limitType` varchar(32) DEFAULT NULL,
`periodTimes` varchar(64) DEFAULT NULL,
`lastPeriod` varchar(64) DEFAULT NULL,
`stage_id` int(11) DEFAULT NULL COMMENT 'legacy (selectTrigger, getWindowInterval)',
PRIMARY KEY (`id`),
KEY `idx_trigger_node` (`nodeId`,`status`),
KEY `idx_trigger_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_triggerHistory : TriggerHistoryServices, TriggerServices sub-select (rows written by the backend)
CREATE TABLE `t_triggerHistory` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`triggerId` int(11) DEFAULT NULL,
`triggerDateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_trhist_trigger` (`triggerId`,`triggerDateTime`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_triggerItemHistory : TriggerItemHistoryServices, MonitorServices sub-select (rows written by the backend)
CREATE TABLE `t_triggerItemHistory` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`triggerId` int(11) DEFAULT NULL,
`triggerDateTime` datetime DEFAULT NULL COMMENT 'matched as yyyy-MM-dd HH:mm:ss',
`monitorId` int(11) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL COMMENT 'hbase|es',
`lastCond` longtext COMMENT 'last SQL / ES query evaluated',
PRIMARY KEY (`id`),
KEY `idx_trihist_trigger` (`triggerId`,`triggerDateTime`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_udc : UdcServices, UdcHistoryServices.selectById (user defined components)
CREATE TABLE `t_udc` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(32) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`remark` text,
`version` varchar(32) DEFAULT NULL,
`filePath` varchar(1024) DEFAULT NULL,
`mainFile` varchar(255) DEFAULT NULL,
`udcClassName` varchar(255) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL COMMENT 'enabled value is the Chinese text for enabled',
`params` text,
`createAccount` varchar(64) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_udc_uid` (`createUid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_udcHistory : UdcHistoryServices, UdcServices (id = t_udc.id copied explicitly; `hid` is an added surrogate key)
CREATE TABLE `t_udcHistory` (
`hid` int(11) NOT NULL AUTO_INCREMENT,
`id` int(11) NOT NULL,
`type` varchar(32) DEFAULT NULL,
`name` varchar(255) DEFAULT NULL,
`remark` text,
`version` varchar(32) DEFAULT NULL,
`filePath` varchar(1024) DEFAULT NULL,
`mainFile` varchar(255) DEFAULT NULL,
`udcClassName` varchar(255) DEFAULT NULL,
`status` varchar(32) DEFAULT NULL,
`params` text,
`createAccount` varchar(64) DEFAULT NULL,
`createtime` datetime DEFAULT NULL,
PRIMARY KEY (`hid`),
KEY `idx_udchist_id_version` (`id`,`version`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_user : sys.UserServices / UserInfo (HbaseServlet, SysServlet, RoleServlet, OrgServlet, RestApiServlet, GroupServlet)
CREATE TABLE `t_user` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`username` varchar(64) NOT NULL COMMENT 'login account; admin = super user',
`password` varchar(64) DEFAULT NULL COMMENT 'MD5.GetMD5Code(...) hex',
`nickname` varchar(64) DEFAULT NULL,
`email` varchar(128) DEFAULT NULL,
`orgId` int(11) DEFAULT NULL COMMENT 'NULL = unassigned (selectByOrgIdIsNull)',
`roleId` int(11) DEFAULT NULL COMMENT '1 = RoleInfo.adminRole (assumed)',
`groupIds` varchar(1024) DEFAULT NULL COMMENT 'comma separated t_group ids, trailing comma',
`status` varchar(8) DEFAULT 'y',
`createTime` datetime DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`updateTime` datetime DEFAULT NULL,
`updateAccount` varchar(64) DEFAULT NULL,
PRIMARY KEY (`id`),
UNIQUE KEY `uk_user_username` (`username`),
KEY `idx_user_org` (`orgId`),
KEY `idx_user_role` (`roleId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_role : sys.RoleServices / RoleInfo (RoleServlet, SysServlet). id 1 = super administrator (cannot be deleted)
CREATE TABLE `t_role` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(64) DEFAULT NULL,
`desc` varchar(255) DEFAULT NULL COMMENT 'reserved word; bean property desc',
`status` varchar(8) DEFAULT 'y' COMMENT 'y|n',
`orgId` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_group : sys.GroupServices / GroupInfo (GroupServlet, SysServlet)
CREATE TABLE `t_group` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(64) DEFAULT NULL,
`total` int(11) DEFAULT NULL COMMENT 'quota amount',
`unit` varchar(16) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_ug : GroupServices.bindUG(UgInfo{uid,gid})
CREATE TABLE `t_ug` (
`uid` int(11) NOT NULL,
`gid` int(11) NOT NULL,
PRIMARY KEY (`uid`,`gid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_menu : sys.MenuServices / MenuInfo (SysServlet). type module|page|button; page url = servlet path, button url = op code (select|save|delete)
CREATE TABLE `t_menu` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`pid` int(11) NOT NULL DEFAULT '0',
`name` varchar(64) DEFAULT NULL,
`url` varchar(255) DEFAULT NULL,
`type` varchar(16) DEFAULT NULL,
`orderNum` int(11) NOT NULL DEFAULT '0',
PRIMARY KEY (`id`),
KEY `idx_menu_pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_privilege : sys.PrivilegeServices / PrivilegeInfo{rid,mid} (role -> menu/button); RoleServlet may submit duplicate mids
CREATE TABLE `t_privilege` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`rid` int(11) NOT NULL,
`mid` int(11) NOT NULL,
PRIMARY KEY (`id`),
KEY `idx_priv_rid` (`rid`),
KEY `idx_priv_mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_taskGroup : TaskGroupServices / TaskGroupInfo (t_task.groupId)
CREATE TABLE `t_taskGroup` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_dashBoard : dashboard id 1 is the default (DashBoardServlet, t_panel.dashBoardId)
CREATE TABLE `t_dashBoard` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_panel : PanelServices / PanelInfo (PanelServlet)
CREATE TABLE `t_panel` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`dashBoardId` int(11) DEFAULT NULL,
`chartId` int(11) DEFAULT NULL,
`html` longtext,
`style` text COMMENT 'JSON incl. id',
PRIMARY KEY (`id`),
KEY `idx_panel_dash` (`dashBoardId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_chart : ChartServices / ChartInfo (ChartServlet, DashBoardServlet, SearchServlet, AnalyticsServlet)
CREATE TABLE `t_chart` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`chartType` varchar(32) DEFAULT NULL COMMENT 'spline|column|pie',
`groupFields` varchar(1024) DEFAULT NULL,
`quota` varchar(255) DEFAULT NULL,
`quotaFunc` varchar(32) DEFAULT NULL,
`sql` longtext,
`connType` varchar(32) DEFAULT NULL,
`rangeType` varchar(32) DEFAULT NULL,
`startTime` varchar(64) DEFAULT NULL,
`stopTime` varchar(64) DEFAULT NULL,
`dsId` varchar(255) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_clearRule : ClearRuleServices / ClearRuleInfo (ClearRuleServlet; EsIndexServices.parentTree via selectListAll(type) -> dir list)
CREATE TABLE `t_clearRule` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`type` varchar(16) DEFAULT NULL COMMENT 'es|hdfs',
`dir` varchar(512) DEFAULT NULL,
`days` int(11) DEFAULT NULL,
`status` varchar(8) DEFAULT 'y',
`createUid` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_clear_type` (`type`,`status`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_dataCategory : DataCategoryServices / DataCategoryInfo (tree; referenced by categoryId of t_esIndex, t_monitor, t_trigger)
CREATE TABLE `t_dataCategory` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`pid` int(11) NOT NULL DEFAULT '0',
`name` varchar(255) DEFAULT NULL,
`createAccount` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_cat_pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_dsTemplate : DsTemplateServices / DsTemplateInfo (DatasourceServlet, EsIndexServlet, DsTemplateServlet)
CREATE TABLE `t_dsTemplate` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`type` varchar(32) DEFAULT NULL COMMENT 'es|hbase',
`ruleConf` longtext,
`createUid` int(11) DEFAULT NULL,
`createUsername` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_dstpl_uid_type` (`createUid`,`type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_kbnQuery : KbnQueryServices / KbnQueryInfo (saved Kibana-style queries)
CREATE TABLE `t_kbnQuery` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`query` longtext,
`createUid` int(11) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_keyvalue : KeyValueServices.save / KeyValueInfo(id,key,value,dsId,createUid) (older per-datasource dictionary)
CREATE TABLE `t_keyvalue` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`key` varchar(255) DEFAULT NULL,
`value` text,
`dsId` int(11) DEFAULT NULL,
`createUid` int(11) DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_kv_ds` (`dsId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_analyticsHistory : AnalyticsHistoryServices / AnalyticsHistoryInfo (AnalyticsServlet, AnalyticsHistoryServlet)
CREATE TABLE `t_analyticsHistory` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`anaId` int(11) DEFAULT NULL,
`sql` longtext,
`createAccount` varchar(64) DEFAULT NULL,
`createTime` datetime DEFAULT NULL,
PRIMARY KEY (`id`),
KEY `idx_anahist_ana` (`anaId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- t_baseLine : BaseLineServices.selectById / BaseLineInfo(index,type,granular) (TriggerServlet dynamic baselines)
CREATE TABLE `t_baseLine` (
`id` int(11) NOT NULL AUTO_INCREMENT,
`name` varchar(255) DEFAULT NULL,
`index` varchar(255) DEFAULT NULL COMMENT 'reserved word',
`type` varchar(255) DEFAULT NULL,
`granular` varchar(32) DEFAULT NULL,
PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- root organisation, super administrator role (RoleInfo.adminRole = "1"), admin user (password = MD5 hex of admin123)
INSERT INTO `t_org` (`id`,`pid`,`name`,`fullName`,`createAccount`) VALUES (1,0,'根机构','根机构','admin');
INSERT INTO `t_role` (`id`,`name`,`desc`,`status`,`orgId`) VALUES (1,'超级管理员','超级管理员','y',1);
INSERT INTO `t_user` (`id`,`username`,`password`,`nickname`,`orgId`,`roleId`,`groupIds`,`status`,`createAccount`) VALUES (1,'admin','0192023a7bbd73250516f069df18b500','管理员',1,1,'','y','admin');
-- default dashboard (DashBoardServlet falls back to id 1)
INSERT INTO `t_dashBoard` (`id`,`name`,`createUid`,`createUsername`) VALUES (1,'默认',1,'admin');
-- configuration catalogue copied to t_configure for each node (flag 1 = backend services, 2 = Elasticsearch)
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'公共配置','common','HDFS_BIZ.properties','HDFS配置','hdfs.root','hdfs://127.0.0.1:8020','hdfs://127.0.0.1:8020','hdfs文件系统地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'公共配置','common','SPARK_BIZ.properties','Spark配置','spark.master','spark://127.0.0.1:7077','spark://127.0.0.1:7077','spark master地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'公共配置','common','ALERT_BIZ.properties','告警配置','yialert.weburl.host','127.0.0.1','127.0.0.1','web服务地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'公共配置','common','ALERT_BIZ.properties','告警配置','es_host','127.0.0.1','127.0.0.1','ES地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'公共配置','common','ALERT_BIZ.properties','告警配置','es_port','9200','9200','ES端口','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','jdbc.mysql.driverClassName','com.mysql.jdbc.Driver','com.mysql.jdbc.Driver','mysql驱动','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','jdbc.darwin.url','jdbc:mysql://127.0.0.1:3306/realtimedb?useUnicode=true&characterEncoding=utf8&useSSL=false&zeroDateTimeBehavior=convertToNull','jdbc:mysql://127.0.0.1:3306/realtimedb?useUnicode=true&characterEncoding=utf8&useSSL=false&zeroDateTimeBehavior=convertToNull','mysql连接地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','jdbc.darwin.username','root','root','mysql用户名','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','jdbc.darwin.password','','','mysql密码','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','c3p0.phoenix.driverClass','org.apache.phoenix.jdbc.PhoenixDriver','org.apache.phoenix.jdbc.PhoenixDriver','phoenix驱动','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','c3p0.phoenix.jdbcUrl','jdbc:phoenix:127.0.0.1','jdbc:phoenix:127.0.0.1','phoenix连接地址','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','c3p0.phoenix.user','','','phoenix用户名','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (1,'API服务配置','api','jdbc.properties','数据库配置','c3p0.phoenix.password','','','phoenix密码','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (2,'ES配置','elasticsearch','elasticsearch.yml','ES配置','cluster.name','realtime-es','realtime-es','集群名称','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (2,'ES配置','elasticsearch','elasticsearch.yml','ES配置','http.port','9200','9200','http端口','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (2,'ES配置','elasticsearch','elasticsearch.yml','ES配置','index.number_of_shards','1','1','新建索引的分片数','',1);
INSERT INTO `t_configuredef` (`flag`,`folder`,`type`,`fileName`,`description`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (2,'ES配置','elasticsearch','elasticsearch.yml','ES配置','index.number_of_replicas','0','0','新建索引的副本数','',1);
-- the values in force (nodeId 0: every server), read and updated by ConfigureServlet
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'common','HDFS_BIZ.properties','hdfs.root','hdfs://127.0.0.1:8020','hdfs://127.0.0.1:8020','hdfs文件系统地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'common','SPARK_BIZ.properties','spark.master','spark://127.0.0.1:7077','spark://127.0.0.1:7077','spark master地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'common','ALERT_BIZ.properties','yialert.weburl.host','127.0.0.1','127.0.0.1','web服务地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'common','ALERT_BIZ.properties','es_host','127.0.0.1','127.0.0.1','ES地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'common','ALERT_BIZ.properties','es_port','9200','9200','ES端口','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','jdbc.mysql.driverClassName','com.mysql.jdbc.Driver','com.mysql.jdbc.Driver','mysql驱动','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','jdbc.darwin.url','jdbc:mysql://127.0.0.1:3306/realtimedb?useUnicode=true&characterEncoding=utf8&useSSL=false&zeroDateTimeBehavior=convertToNull','jdbc:mysql://127.0.0.1:3306/realtimedb?useUnicode=true&characterEncoding=utf8&useSSL=false&zeroDateTimeBehavior=convertToNull','mysql连接地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','jdbc.darwin.username','root','root','mysql用户名','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','jdbc.darwin.password','','','mysql密码','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','c3p0.phoenix.driverClass','org.apache.phoenix.jdbc.PhoenixDriver','org.apache.phoenix.jdbc.PhoenixDriver','phoenix驱动','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','c3p0.phoenix.jdbcUrl','jdbc:phoenix:127.0.0.1','jdbc:phoenix:127.0.0.1','phoenix连接地址','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','c3p0.phoenix.user','','','phoenix用户名','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'api','jdbc.properties','c3p0.phoenix.password','','','phoenix密码','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'elasticsearch','elasticsearch.yml','cluster.name','realtime-es','realtime-es','集群名称','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'elasticsearch','elasticsearch.yml','http.port','9200','9200','http端口','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'elasticsearch','elasticsearch.yml','index.number_of_shards','1','1','新建索引的分片数','on',1);
INSERT INTO `t_configure` (`nodeId`,`type`,`fileName`,`key`,`value`,`valueDef`,`remark`,`status`,`createUid`) VALUES (0,'elasticsearch','elasticsearch.yml','index.number_of_replicas','0','0','新建索引的副本数','on',1);
-- t_menu: modules, pages (url = servlet path) and their buttons (url = op code)
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (1,0,'数据接入','no','module',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (2,1,'数据源','/datasources','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (3,2,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (4,2,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (5,2,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (6,1,'连接配置','/user/connConf','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (7,6,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (8,6,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (9,6,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (10,1,'数据模板','/dsTemplate/index.jsp','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (11,10,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (12,10,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (13,10,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (14,1,'字段字典','/user/keyvalue','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (15,14,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (16,14,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (17,14,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (18,1,'键值映射','/keyvalue/index.jsp','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (19,18,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (20,18,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (21,18,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (22,0,'流程管理','no','module',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (23,22,'项目管理','/user/project','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (24,23,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (25,23,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (26,23,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (27,22,'流程设计','/flow','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (28,27,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (29,27,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (30,27,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (31,22,'流程监控','/flowStatus','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (32,31,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (33,31,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (34,31,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (35,22,'任务管理','/task','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (36,35,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (37,35,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (38,35,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (39,22,'任务组','/user/taskGroup','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (40,39,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (41,39,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (42,39,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (43,22,'自定义组件','/udc','page',6);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (44,43,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (45,43,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (46,43,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (47,22,'脚本管理','/script','page',7);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (48,47,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (49,47,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (50,47,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (51,0,'数据存储','no','module',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (52,51,'ES数据模型','/es','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (53,52,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (54,52,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (55,52,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (56,51,'HBase数据','/hbase','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (57,56,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (58,56,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (59,56,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (60,51,'HDFS文件','/config/hdfs/index.jsp','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (61,60,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (62,60,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (63,60,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (64,51,'数据分类','/dataCategory','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (65,64,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (66,64,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (67,64,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (68,51,'资源共享','/share','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (69,68,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (70,68,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (71,68,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (72,51,'清理规则','/clearRule','page',6);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (73,72,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (74,72,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (75,72,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (76,0,'数据分析','no','module',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (77,76,'SQL分析','/analytics','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (78,77,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (79,77,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (80,77,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (81,76,'分析历史','/anaHistory','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (82,81,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (83,81,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (84,81,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (85,76,'数据搜索','/search?method=menus','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (86,85,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (87,85,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (88,85,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (89,76,'图表','/chart','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (90,89,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (91,89,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (92,89,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (93,76,'仪表盘','/dashBoard','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (94,93,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (95,93,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (96,93,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (97,76,'查询收藏','/kbnQuery','page',6);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (98,97,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (99,97,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (100,97,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (101,0,'告警管理','no','module',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (102,101,'监控指标','/user/monitor','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (103,102,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (104,102,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (105,102,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (106,101,'触发器','/user/trigger','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (107,106,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (108,106,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (109,106,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (110,101,'触发历史','/user/triggerHistory','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (111,110,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (112,110,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (113,110,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (114,0,'运维管理','no','module',6);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (115,114,'服务器','/server','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (116,115,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (117,115,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (118,115,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (119,114,'服务节点','/node','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (120,119,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (121,119,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (122,119,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (123,114,'服务监控','/monitor/index.jsp','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (124,123,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (125,123,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (126,123,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (127,114,'配置管理','/user/properties/edit.jsp','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (128,127,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (129,127,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (130,127,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (131,114,'系统升级','/manage/upgrade/index.jsp','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (132,131,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (133,131,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (134,131,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (135,114,'版本历史','/version','page',6);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (136,135,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (137,135,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (138,135,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (139,0,'系统管理','no','module',7);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (140,139,'组织机构','/org','page',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (141,140,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (142,140,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (143,140,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (144,139,'用户管理','/manage/user','page',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (145,144,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (146,144,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (147,144,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (148,139,'角色管理','/role','page',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (149,148,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (150,148,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (151,148,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (152,139,'用户组','/user/group','page',4);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (153,152,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (154,152,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (155,152,'删除','delete','button',3);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (156,139,'菜单管理','/sys','page',5);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (157,156,'查询','select','button',1);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (158,156,'保存','save','button',2);
INSERT INTO `t_menu` (`id`,`pid`,`name`,`url`,`type`,`orderNum`) VALUES (159,156,'删除','delete','button',3);
-- t_privilege: role 1 holds every menu row
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,1),(1,2),(1,3),(1,4),(1,5),(1,6),(1,7),(1,8),(1,9),(1,10),(1,11),(1,12),(1,13),(1,14),(1,15),(1,16),(1,17),(1,18),(1,19),(1,20);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,21),(1,22),(1,23),(1,24),(1,25),(1,26),(1,27),(1,28),(1,29),(1,30),(1,31),(1,32),(1,33),(1,34),(1,35),(1,36),(1,37),(1,38),(1,39),(1,40);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,41),(1,42),(1,43),(1,44),(1,45),(1,46),(1,47),(1,48),(1,49),(1,50),(1,51),(1,52),(1,53),(1,54),(1,55),(1,56),(1,57),(1,58),(1,59),(1,60);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,61),(1,62),(1,63),(1,64),(1,65),(1,66),(1,67),(1,68),(1,69),(1,70),(1,71),(1,72),(1,73),(1,74),(1,75),(1,76),(1,77),(1,78),(1,79),(1,80);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,81),(1,82),(1,83),(1,84),(1,85),(1,86),(1,87),(1,88),(1,89),(1,90),(1,91),(1,92),(1,93),(1,94),(1,95),(1,96),(1,97),(1,98),(1,99),(1,100);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,101),(1,102),(1,103),(1,104),(1,105),(1,106),(1,107),(1,108),(1,109),(1,110),(1,111),(1,112),(1,113),(1,114),(1,115),(1,116),(1,117),(1,118),(1,119),(1,120);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,121),(1,122),(1,123),(1,124),(1,125),(1,126),(1,127),(1,128),(1,129),(1,130),(1,131),(1,132),(1,133),(1,134),(1,135),(1,136),(1,137),(1,138),(1,139),(1,140);
INSERT INTO `t_privilege` (`rid`,`mid`) VALUES (1,141),(1,142),(1,143),(1,144),(1,145),(1,146),(1,147),(1,148),(1,149),(1,150),(1,151),(1,152),(1,153),(1,154),(1,155),(1,156),(1,157),(1,158),(1,159);
