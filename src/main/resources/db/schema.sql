-- =============================================================================================
-- Meltara schema for PostgreSQL 15.
--
-- Conventions (from the hand-written SQL in src/main/java):
--   * Column names are each bean's FIELD_NAMES, written unquoted, so PostgreSQL folds them to
--     lower case. The code reads result columns by name case-insensitively (CommonCollection),
--     so this is fine. The one exception is registryentries."REName", which RegistryEntryDAO
--     quotes in its INSERT/UPDATE statements and therefore must exist with exactly that case.
--   * Bean type codes: 1 String -> varchar/text, 2 Long -> bigint, 3 Double -> double precision,
--     4/5/6 Timestamp -> timestamp, 10 BigDecimal -> numeric.
--   * The first column of every bean table is its primary key. Rows are soft-deleted by setting
--     <X>RecordVersion = 0; readers use <X>RecordVersion > 0.
--   * Audit tables (<table>_A) are written with "INSERT INTO <table>_A VALUES (...)" and no
--     column list, so their column order must stay exactly: the record columns in bean order,
--     then action ('I'/'U'/'D'), audit time, login id.
--   * Ids come from DBHelper.getUniqueNumber -> {call NEXTVAL(?,?,?)}, implemented below by the
--     function nextval(varchar, INOUT integer, INOUT integer) on the table "sequences".
--
-- The script is idempotent (IF NOT EXISTS / CREATE OR REPLACE), so it can be re-run on an
-- existing database; use scripts/setup-db.sh --reset to apply changes to existing tables.
-- =============================================================================================

-- ---------------------------------------------------------------------------------------------
-- Id generator used by DBHelper.getUniqueNumber
-- ---------------------------------------------------------------------------------------------
-- One row per entity key, e.g. 'LoginHistory.LHId'. lastvalue is the last id handed out;
-- incby is the block size returned to the caller (DBHelper caches [next, next+incby-1]).
-- Unknown keys are created on first use, starting at 1.
CREATE TABLE IF NOT EXISTS sequences (
    seqname    varchar(128) NOT NULL PRIMARY KEY,
    lastvalue  bigint       NOT NULL DEFAULT 0,
    incby      integer      NOT NULL DEFAULT 1 CHECK (incby > 0)
);

-- DBHelper.getUniqueNumber does:
--     CallableStatement cs = conn.prepareCall("{call NEXTVAL(?,?,?)}");
--     cs.registerOutParameter(2, Types.INTEGER); cs.registerOutParameter(3, Types.INTEGER);
--     cs.setString(1, key); cs.setInt(2, 1); cs.setInt(3, 1); cs.executeUpdate();
--     next = cs.getInt(2); blockSize = cs.getInt(3);
-- pgjdbc rewrites {call nextval(?,?,?)} to "select * from nextval(?,?,?) as result", so this
-- must be a FUNCTION whose INOUT parameters are integer (the registered type is checked against
-- the returned column type). The 3-argument overload does not clash with the built-in
-- pg_catalog.nextval(regclass). The incoming values of p_next/p_inc are ignored.
-- Reserving the block is atomic: the UPDATE row lock serialises concurrent callers.
CREATE OR REPLACE FUNCTION nextval(p_entity varchar, INOUT p_next integer, INOUT p_inc integer)
LANGUAGE plpgsql
AS $$
BEGIN
    IF p_entity IS NULL OR p_entity = '' THEN
        RAISE EXCEPTION 'nextval: entity key must not be empty';
    END IF;

    INSERT INTO sequences (seqname) VALUES (p_entity) ON CONFLICT (seqname) DO NOTHING;

    UPDATE sequences
       SET lastvalue = lastvalue + incby
     WHERE seqname = p_entity
    RETURNING lastvalue - incby + 1, incby
         INTO p_next, p_inc;
END;
$$;

-- ---------------------------------------------------------------------------------------------
-- Users (AppUserBean / AppUserDAO; IUserBean f_* constants + AUFailedLoginCount, AULoginId2)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS appuser (
    AUId                  bigint       NOT NULL PRIMARY KEY,
    AULoginId             varchar(255) NOT NULL,
    AUPassword1           varchar(255),
    AUPassword2           varchar(255),
    AUSalutation          varchar(50),
    AUFirstName           varchar(255),
    AUMiddleName          varchar(255),
    AULastName            varchar(255),
    AUTelephoneNumber     varchar(50),
    AUMobileNumber        varchar(50),
    AUEmail               varchar(255),
    AUAddress             text,
    AUStatus              bigint       NOT NULL,          -- 1 active, 2 suspended
    AUReasonCode          bigint,
    AUReason              varchar(1000),
    AUType                bigint,
    AUFlags               bigint,                         -- bit 1: force password change
    AUPasswordUpdatedAt1  timestamp,
    AUPasswordUpdatedAt2  timestamp,
    AUFromIP              varchar(64),
    AUToIP                varchar(64),
    AUMacAddress          varchar(255),
    AUGeneral1            varchar(1000),
    AUGeneral2            varchar(1000),
    AUGeneral3            varchar(1000),
    AUGeneral4            varchar(1000),
    AURecordCreator       bigint,
    AURecordCreateTime    timestamp,
    AURecordUpdator       bigint,
    AUrecordUpdateTime    timestamp,
    AUrecordVersion       bigint,
    AUFailedLoginCount    bigint       DEFAULT 0,
    AULoginId2            varchar(255)
);
-- Login ids are unique among live rows (soft-deleted rows keep version 0).
CREATE UNIQUE INDEX IF NOT EXISTS appuser_loginid_uk  ON appuser (AULoginId)  WHERE AUrecordVersion > 0;
CREATE UNIQUE INDEX IF NOT EXISTS appuser_loginid2_uk ON appuser (AULoginId2) WHERE AUrecordVersion > 0 AND AULoginId2 IS NOT NULL;

-- ---------------------------------------------------------------------------------------------
-- common/user
-- ---------------------------------------------------------------------------------------------
-- LoginHistoryDAO (key LoginHistory.LHId). LHStatus: 0 success, 1 failed, 2 change pw, 3 warning.
CREATE TABLE IF NOT EXISTS loginhistory (
    LHId                bigint       NOT NULL PRIMARY KEY,
    LHAUId              bigint,
    LHIPAddress         varchar(255),
    LHMode              bigint,
    LHStatus            bigint,
    LHReason            varchar(1000),
    LHSessionKey        varchar(255),
    LHLogoutTime        timestamp,
    LHMacAddress        varchar(1000),
    LHRecordCreator     bigint,
    LHRecordCreateTime  timestamp,
    LHRecordUpdator     bigint,
    LHRecordUpdateTime  timestamp,
    LHRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS loginhistory_auid_idx       ON loginhistory (LHAUId);
CREATE INDEX IF NOT EXISTS loginhistory_sessionkey_idx ON loginhistory (LHSessionKey);

-- PasswordChangeHistoryDAO (key PasswordChangeHistory.PCHId)
CREATE TABLE IF NOT EXISTS passwordchangehistory (
    PCHId                bigint NOT NULL PRIMARY KEY,
    PCHAUId              bigint,
    PCHPassword          varchar(255),
    PCHPassword2         varchar(255),
    PCHRecordCreator     bigint,
    PCHRecordCreateTime  timestamp,
    PCHRecordUpdator     bigint,
    PCHRecordUpdateTime  timestamp,
    PCHRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS passwordchangehistory_auid_idx ON passwordchangehistory (PCHAUId);

-- OneTimePasswordDAO (table OneTimePasswords, key OneTimePasswords.OTPId); no creator column.
CREATE TABLE IF NOT EXISTS OneTimePasswords (
    OTPId                bigint NOT NULL PRIMARY KEY,
    OTPAUId              bigint,
    OTPKey               varchar(255),
    OTPValidTill         timestamp,
    OTPRetryCount        bigint,
    OTPRecordCreateTime  timestamp,
    OTPRecordUpdator     bigint,
    OTPRecordUpdateTime  timestamp,
    OTPRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS onetimepasswords_auid_idx ON OneTimePasswords (OTPAUId);

-- OneTimePasswordDAO.insertAuditLog: 9 record columns + action, audit time, login id.
CREATE TABLE IF NOT EXISTS OneTimePasswords_A (
    OTPId                bigint,
    OTPAUId              bigint,
    OTPKey               varchar(255),
    OTPValidTill         timestamp,
    OTPRetryCount        bigint,
    OTPRecordCreateTime  timestamp,
    OTPRecordUpdator     bigint,
    OTPRecordUpdateTime  timestamp,
    OTPRecordVersion     bigint,
    OTPAuditAction       varchar(1),
    OTPAuditTime         timestamp,
    OTPAuditLoginId      varchar(255)
);

-- SecuritySettingDAO (table securitysettings); SSId = AUId (no sequence). SSSetting is JSON.
CREATE TABLE IF NOT EXISTS securitysettings (
    SSId                bigint NOT NULL PRIMARY KEY,
    SSSetting           text,
    SSGeneral1          text,
    SSRecordCreator     bigint,
    SSRecordCreateTime  timestamp,
    SSRecordUpdator     bigint,
    SSRecordUpdateTime  timestamp,
    SSRecordVersion     bigint
);

-- SecuritySettingDAO.insertAuditLog (written by LoginCmdGroup Save2FaProfile): 8 + 3 columns.
CREATE TABLE IF NOT EXISTS SecuritySettings_A (
    SSId                bigint,
    SSSetting           text,
    SSGeneral1          text,
    SSRecordCreator     bigint,
    SSRecordCreateTime  timestamp,
    SSRecordUpdator     bigint,
    SSRecordUpdateTime  timestamp,
    SSRecordVersion     bigint,
    SSAuditAction       varchar(1),
    SSAuditTime         timestamp,
    SSAuditLoginId      varchar(255)
);

-- UserInfoDAO (table UserInfo, key UserInfo.UIId); UIId = AUId; no creator column.
CREATE TABLE IF NOT EXISTS UserInfo (
    UIId                bigint NOT NULL PRIMARY KEY,
    UIContacts          text,
    UIRecordCreateTime  timestamp,
    UIRecordUpdator     bigint,
    UIRecordUpdateTime  timestamp,
    UIRecordVersion     bigint
);

-- UserInfoDAO.insertAuditLog: 6 + 3 columns.
CREATE TABLE IF NOT EXISTS UserInfo_A (
    UIId                bigint,
    UIContacts          text,
    UIRecordCreateTime  timestamp,
    UIRecordUpdator     bigint,
    UIRecordUpdateTime  timestamp,
    UIRecordVersion     bigint,
    UIAuditAction       varchar(1),
    UIAuditTime         timestamp,
    UIAuditLoginId      varchar(255)
);

-- ---------------------------------------------------------------------------------------------
-- common/access
-- ---------------------------------------------------------------------------------------------
-- RoleMasterDAO (key RoleMaster.RMId). RMStatus: 1 active, 2 disabled.
CREATE TABLE IF NOT EXISTS rolemaster (
    RMId                bigint NOT NULL PRIMARY KEY,
    RMName              varchar(255),
    RMCategory          varchar(255),
    RMOwner             varchar(255),
    RMDesc              varchar(1000),
    RMStatus            bigint,
    RMRecordCreator     bigint,
    RMRecordCreateTime  timestamp,
    RMRecordUpdator     bigint,
    RMRecordUpdateTime  timestamp,
    RMRecordVersion     bigint
);

-- AppUserRolesDAO (key AppUserRoles.AURId)
CREATE TABLE IF NOT EXISTS appuserroles (
    AURId                bigint NOT NULL PRIMARY KEY,
    AURAUId              bigint,
    AURRMId              bigint,
    AURRecordCreator     bigint,
    AURRecordCreateTime  timestamp,
    AURRecordUpdator     bigint,
    AURRecordUpdateTime  timestamp,
    AURRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS appuserroles_auid_idx ON appuserroles (AURAUId);

-- RoleActionMappingsDAO (key RoleActionMappings.RAMId); RAMActionId = registry actionid.
CREATE TABLE IF NOT EXISTS roleactionmappings (
    RAMId                bigint NOT NULL PRIMARY KEY,
    RAMRMId              bigint,
    RAMActionId          bigint,
    RAMRecordCreator     bigint,
    RAMRecordCreateTime  timestamp,
    RAMRecordUpdator     bigint,
    RAMRecordUpdateTime  timestamp,
    RAMRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS roleactionmappings_rmid_idx ON roleactionmappings (RAMRMId);

-- ---------------------------------------------------------------------------------------------
-- common/registry
-- ---------------------------------------------------------------------------------------------
-- RegistryNodeDAO (key RegistryNodes.RNId). Top-level nodes must use RNParentId = 0, not NULL
-- (RegistryHelper/uploader index RNParentId and unbox it).
CREATE TABLE IF NOT EXISTS registrynodes (
    RNId                bigint NOT NULL PRIMARY KEY,
    RNName              varchar(255),
    RNParentId          bigint,
    RNDescription       text,
    RNRecordCreator     bigint,
    RNRecordCreateTime  timestamp,
    RNRecordUpdator     bigint,
    RNRecordUpdateTime  timestamp,
    RNRecordVersion     bigint
);

-- RegistryEntryDAO (key RegistryEntries.REId). "REName" is quoted in the DAO, so it is created
-- quoted here (case-sensitive column name REName).
CREATE TABLE IF NOT EXISTS registryentries (
    REId                bigint NOT NULL PRIMARY KEY,
    "REName"            varchar(255),
    RERNId              bigint,
    REDataType          bigint,
    REStructureRNId     bigint,
    REFlags             bigint,
    REValue             text,
    REDescription       text,
    RERecordCreator     bigint,
    RERecordCreateTime  timestamp,
    RERecordUpdator     bigint,
    RERecordUpdateTime  timestamp,
    RERecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS registryentries_rnid_idx ON registryentries (RERNId);

-- RegistryEntryValueDAO (key RegistryEntryValues.REVId)
CREATE TABLE IF NOT EXISTS registryentryvalues (
    REVId                bigint NOT NULL PRIMARY KEY,
    REVREId              bigint,
    REVSeqNo             bigint,
    REVKey               varchar(255),
    REVValue             text,
    REVRecordCreator     bigint,
    REVRecordCreateTime  timestamp,
    REVRecordUpdator     bigint,
    REVRecordUpdateTime  timestamp,
    REVRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS registryentryvalues_reid_idx ON registryentryvalues (REVREId);

-- RefCodesDAO (key RefCodes.RECId). RECFlags: 2 allow add, 4 allow delete. RECConfig: n=v^n=v.
CREATE TABLE IF NOT EXISTS refcodes (
    RECId                bigint NOT NULL PRIMARY KEY,
    RECCode              varchar(255),
    RECCodeDesc          varchar(1000),
    RECDataType          bigint,
    RECConfig            varchar(4000),
    RECFlags             bigint,
    RECRecordCreator     bigint,
    RECRecordCreateTime  timestamp,
    RECRecordUpdator     bigint,
    RECRecordUpdateTime  timestamp,
    RECRecordVersion     bigint
);
-- RefMasterHelper indexes RECCode as unique in memory.
CREATE UNIQUE INDEX IF NOT EXISTS refcodes_code_uk ON refcodes (RECCode) WHERE RECRecordVersion > 0;

-- RefCodeValuesDAO (key RefCodeValues.RCVId). The bean's 11th field "RCVRECId" (String) is the
-- same column read a second time; it is not a separate column.
CREATE TABLE IF NOT EXISTS refcodevalues (
    RCVId                bigint NOT NULL PRIMARY KEY,
    RCVRECId             bigint,
    RCVSeqNo             bigint,
    RCVValue             varchar(1000),
    RCVDesc              text,
    RCVRecordCreator     bigint,
    RCVRecordCreateTime  timestamp,
    RCVRecordUpdator     bigint,
    RCVRecordUpdateTime  timestamp,
    RCVRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS refcodevalues_recid_idx ON refcodevalues (RCVRECId);

-- RefCodeValuesDAO.insertAuditLog: 10 + 3 columns.
CREATE TABLE IF NOT EXISTS refcodevalues_a (
    RCVId                bigint,
    RCVRECId             bigint,
    RCVSeqNo             bigint,
    RCVValue             varchar(1000),
    RCVDesc              text,
    RCVRecordCreator     bigint,
    RCVRecordCreateTime  timestamp,
    RCVRecordUpdator     bigint,
    RCVRecordUpdateTime  timestamp,
    RCVRecordVersion     bigint,
    RCVAuditAction       varchar(1),
    RCVAuditTime         timestamp,
    RCVAuditLoginId      varchar(255)
);

-- ---------------------------------------------------------------------------------------------
-- common/task
-- ---------------------------------------------------------------------------------------------
-- ScheduleTaskDAO (key ScheduleTask.STId)
CREATE TABLE IF NOT EXISTS scheduletask (
    STId                bigint NOT NULL PRIMARY KEY,
    STName              varchar(255),
    STClassName         varchar(1000),
    STGeneral1          varchar(4000),
    STGeneral2          varchar(4000),
    STGeneral3          varchar(4000),
    STGeneral4          varchar(4000),
    STRecordCreator     bigint,
    STRecordCreateTime  timestamp,
    STRecordUpdator     bigint,
    STRecordUpdateTime  timestamp,
    STRecordVersion     bigint
);

-- ScheduleTaskRunDAO (key ScheduleTaskRun.STRId). STRStatus: 0 pending, 1 running, 2 ok, 3 failed.
CREATE TABLE IF NOT EXISTS scheduletaskrun (
    STRId                bigint NOT NULL PRIMARY KEY,
    STRSTId              bigint,
    STRParentSTRId       bigint,
    STRParam1            varchar(4000),
    STRParam2            varchar(4000),
    STRParam3            varchar(4000),
    STRParam4            varchar(4000),
    STRParam5            varchar(4000),
    STRParam6            varchar(4000),
    STRParam7            varchar(4000),
    STRParam8            varchar(4000),
    STRParam9            varchar(4000),
    STRParam10           varchar(4000),
    STRStartTime         timestamp,
    STRActualStartTime   timestamp,
    STREndTime           timestamp,
    STRStatus            bigint,
    STRMessage           text,
    STRGeneral1          varchar(4000),
    STRGeneral2          varchar(4000),
    STRGeneral3          varchar(4000),
    STRGeneral4          varchar(4000),
    STRRecordCreator     bigint,
    STRRecordCreateTime  timestamp,
    STRRecordUpdator     bigint,
    STRRecordUpdateTime  timestamp,
    STRRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS scheduletaskrun_status_idx ON scheduletaskrun (STRStatus, STRStartTime);

-- ---------------------------------------------------------------------------------------------
-- common/messaging
-- ---------------------------------------------------------------------------------------------
-- MessageDataDAO (table MessageData, key MessageData.MDId). MDType E/S, MDStatus P/S.
CREATE TABLE IF NOT EXISTS MessageData (
    MDId             bigint NOT NULL PRIMARY KEY,
    MDReferenceKey   varchar(255),
    MDType           varchar(10),
    MDData1          text,
    MDData2          text,
    MDData3          text,
    MDTemplate       varchar(255),
    MDStatus         varchar(10),
    MDCount          bigint,
    MDRecordCreator  bigint,
    MDRecordUpdator  bigint,
    MDRecordTime     timestamp,
    MDRecordVersion  bigint
);

-- MessageDataDAO.insertAuditLog: 13 + 3 columns.
CREATE TABLE IF NOT EXISTS MessageData_A (
    MDId             bigint,
    MDReferenceKey   varchar(255),
    MDType           varchar(10),
    MDData1          text,
    MDData2          text,
    MDData3          text,
    MDTemplate       varchar(255),
    MDStatus         varchar(10),
    MDCount          bigint,
    MDRecordCreator  bigint,
    MDRecordUpdator  bigint,
    MDRecordTime     timestamp,
    MDRecordVersion  bigint,
    MDAuditAction    varchar(1),
    MDAuditTime      timestamp,
    MDAuditLoginId   varchar(255)
);

-- TemplateHelper / CommonMessageSender: "INSERT INTO TEMPLATES VALUES (?,?)" -> exactly these two
-- columns in this order (key, template text).
CREATE TABLE IF NOT EXISTS TEMPLATES (
    TKEY   varchar(255) NOT NULL PRIMARY KEY,
    TFILE  text
);

-- ---------------------------------------------------------------------------------------------
-- common/other
-- ---------------------------------------------------------------------------------------------
-- IssueTrackerDAO (table issuetracker, key issuetracker.ITId). Creator/updator are Strings here.
CREATE TABLE IF NOT EXISTS issuetracker (
    ITId                bigint NOT NULL PRIMARY KEY,
    ITIssueDesc         text,
    ITType              bigint,
    ITClassification1   bigint,
    ITClassification2   bigint,
    ITPriority          bigint,
    ITStatus            bigint,
    ITDevRemarks        text,
    ITDevStatus         bigint,
    ITDeveloper         varchar(255),
    ITReleaseDate       timestamp,
    ITRecordCreator     varchar(255),
    ITRecordCreateTime  timestamp,
    ITRecordUpdator     varchar(255),
    ITRecordUpdateTime  timestamp,
    ITRecordVersion     bigint
);

-- IssueTrackerDAO.insertAuditLog: 16 + 3 columns (19 placeholders).
CREATE TABLE IF NOT EXISTS issuetracker_a (
    ITId                bigint,
    ITIssueDesc         text,
    ITType              bigint,
    ITClassification1   bigint,
    ITClassification2   bigint,
    ITPriority          bigint,
    ITStatus            bigint,
    ITDevRemarks        text,
    ITDevStatus         bigint,
    ITDeveloper         varchar(255),
    ITReleaseDate       timestamp,
    ITRecordCreator     varchar(255),
    ITRecordCreateTime  timestamp,
    ITRecordUpdator     varchar(255),
    ITRecordUpdateTime  timestamp,
    ITRecordVersion     bigint,
    ITAuditAction       varchar(1),
    ITAuditTime         timestamp,
    ITAuditLoginId      varchar(255)
);

-- ---------------------------------------------------------------------------------------------
-- batch
-- ---------------------------------------------------------------------------------------------
-- BatchJobLogDAO (key BatchJobLog.BJLId). BJLStatus 1..4.
CREATE TABLE IF NOT EXISTS batchjoblog (
    BJLId             bigint NOT NULL PRIMARY KEY,
    BJLJobCode        varchar(255),
    BJLStartTime      timestamp,
    BJLEndTime        timestamp,
    BJLStatus         bigint,
    BJLAUId           bigint,
    BJLArgument1      varchar(4000),
    BJLArgument2      varchar(4000),
    BJLArgument3      varchar(4000),
    BJLArgument4      varchar(4000),
    BJLArgument5      varchar(4000),
    BJLArgument6      varchar(4000),
    BJLArgument7      varchar(4000),
    BJLArgument8      varchar(4000),
    BJLArgument9      varchar(4000),
    BJLArgument10     varchar(4000),
    BJLRemarks        text,
    BJLRecordVersion  bigint
);

-- BatchFileDAO (key BatchFiles.BFId). BFDirection 1 in / 2 out; BFStatus 1..4. The bean's 22nd
-- field "BFAUId" (String) is the same column read a second time; not a separate column.
CREATE TABLE IF NOT EXISTS batchfiles (
    BFId                bigint NOT NULL PRIMARY KEY,
    BFDirection         bigint,
    BFFileType          varchar(255),
    BFFileName          varchar(1000),
    BFDate              timestamp,
    BFBatchNumber       bigint,
    BFStatus            bigint,
    BFAEId              bigint,
    BFAUId              bigint,
    BFRemarks           text,
    BFBJLId             bigint,
    BFStartTime         timestamp,
    BFEndTime           timestamp,
    BFTotalCount        bigint,
    BFSuccessCount      bigint,
    BFErrorCount        bigint,
    BFRecordCreator     bigint,
    BFRecordCreateTime  timestamp,
    BFRecordUpdator     bigint,
    BFRecordUpdateTime  timestamp,
    BFRecordVersion     bigint
);
CREATE INDEX IF NOT EXISTS batchfiles_bjlid_idx ON batchfiles (BFBJLId);

-- ---------------------------------------------------------------------------------------------
-- common/http/session (JdbcSessionPersistance)
-- ---------------------------------------------------------------------------------------------
-- status 'A' active / 'D' deleted; fix_expiry written as unquoted 1/0 and read with getString;
-- max_inactive in seconds, expiry in epoch milliseconds.
CREATE TABLE IF NOT EXISTS excellex_sessions (
    id            varchar(64) NOT NULL PRIMARY KEY,
    status        varchar(1),
    max_inactive  bigint,
    fix_expiry    varchar(1),
    expiry        bigint
);

-- value: Base64 of the Java-serialized attribute (unbounded).
CREATE TABLE IF NOT EXISTS excellex_sessions_attributes (
    session_id    varchar(64)  NOT NULL,
    name          varchar(255) NOT NULL,
    max_inactive  bigint,
    expiry        bigint,
    fix_expiry    varchar(1),
    value         text
);
CREATE INDEX IF NOT EXISTS excellex_sessions_attributes_idx ON excellex_sessions_attributes (session_id, name);
