-- =============================================================================================
-- Minimal seed data for Meltara (PostgreSQL). Load after schema.sql.
-- Idempotent: rows that already exist (same primary key) are left untouched.
--
-- Administrator login: AULoginId 'admin', password 'Admin@123'.
--   AUPassword1 = lowercase hex SHA-256 of the password, which is what
--   CommonUtilities.encryptSHA produces (printf %s 'Admin@123' | sha256sum).
-- =============================================================================================

-- ---------------------------------------------------------------------------------------------
-- Administrator (AUStatus 1 = active, AUType 1, no flags, no failed logins)
-- ---------------------------------------------------------------------------------------------
INSERT INTO appuser (
    AUId, AULoginId, AUPassword1, AUPassword2,
    AUSalutation, AUFirstName, AUMiddleName, AULastName,
    AUTelephoneNumber, AUMobileNumber, AUEmail, AUAddress,
    AUStatus, AUReasonCode, AUReason, AUType, AUFlags,
    AUPasswordUpdatedAt1, AUPasswordUpdatedAt2,
    AUFromIP, AUToIP, AUMacAddress,
    AUGeneral1, AUGeneral2, AUGeneral3, AUGeneral4,
    AURecordCreator, AURecordCreateTime, AURecordUpdator, AUrecordUpdateTime, AUrecordVersion,
    AUFailedLoginCount, AULoginId2
) VALUES (
    1, 'admin', 'e86f78a8a3caf0b60d8e74e5942aa6d86dc150cd3c03338aef25b7d2d7e3acc7', NULL,
    NULL, 'System', NULL, 'Administrator',
    NULL, NULL, NULL, NULL,
    1, NULL, NULL, 1, 0,
    now(), NULL,
    NULL, NULL, NULL,
    NULL, NULL, NULL, NULL,
    1, now(), NULL, NULL, 1,
    0, NULL
) ON CONFLICT (AUId) DO NOTHING;

-- ---------------------------------------------------------------------------------------------
-- Reference codes used by the 2FA screens (LoginCmdGroup):
--   SECURITY_QUESTION: RCVValue = question code, RCVDesc = question text
--   SECURITY_IMAGE:    RCVValue = image code,    RCVDesc = image (compared with the stored 'img')
-- RECDataType 1 = String; RECFlags 6 = allow add (2) + allow delete (4).
-- ---------------------------------------------------------------------------------------------
INSERT INTO refcodes (RECId, RECCode, RECCodeDesc, RECDataType, RECConfig, RECFlags,
                      RECRecordCreator, RECRecordCreateTime, RECRecordVersion)
VALUES (1, 'SECURITY_QUESTION', 'Security questions', 1, NULL, 6, 1, now(), 1),
       (2, 'SECURITY_IMAGE',    'Security images',    1, NULL, 6, 1, now(), 1)
ON CONFLICT (RECId) DO NOTHING;

INSERT INTO refcodevalues (RCVId, RCVRECId, RCVSeqNo, RCVValue, RCVDesc,
                           RCVRecordCreator, RCVRecordCreateTime, RCVRecordVersion)
VALUES (1, 1, 1, 'Q1', 'What is the name of your first school?',   1, now(), 1),
       (2, 1, 2, 'Q2', 'In which city were you born?',              1, now(), 1),
       (3, 1, 3, 'Q3', 'What was the name of your first pet?',      1, now(), 1),
       (4, 2, 1, 'IMG1', 'images/secure/img1.png',                  1, now(), 1),
       (5, 2, 2, 'IMG2', 'images/secure/img2.png',                  1, now(), 1),
       (6, 2, 3, 'IMG3', 'images/secure/img3.png',                  1, now(), 1)
ON CONFLICT (RCVId) DO NOTHING;

-- ---------------------------------------------------------------------------------------------
-- Id counters used by nextval() / DBHelper.getUniqueNumber. Every key the code uses is listed
-- (others are created automatically on first use, starting at 1). Ids 1..1000 are reserved for
-- seed data: the listed counters start at 1000, so the first generated id is 1001. Each counter
-- is also raised to the largest id already present in its table, so generated ids never collide
-- with seeded or imported rows.
-- ---------------------------------------------------------------------------------------------
INSERT INTO sequences (seqname, lastvalue, incby) VALUES
    ('AppUser.AUId', 1000, 1),
    ('LoginHistory.LHId', 1000, 1),
    ('PasswordChangeHistory.PCHId', 1000, 1),
    ('OneTimePasswords.OTPId', 1000, 1),
    ('UserInfo.UIId', 1000, 1),
    ('RoleMaster.RMId', 1000, 1),
    ('AppUserRoles.AURId', 1000, 1),
    ('RoleActionMappings.RAMId', 1000, 1),
    ('RegistryNodes.RNId', 1000, 1),
    ('RegistryEntries.REId', 1000, 1),
    ('RegistryEntryValues.REVId', 1000, 1),
    ('RefCodes.RECId', 1000, 1),
    ('RefCodeValues.RCVId', 1000, 1),
    ('ScheduleTask.STId', 1000, 1),
    ('ScheduleTaskRun.STRId', 1000, 1),
    ('MessageData.MDId', 1000, 1),
    ('issuetracker.ITId', 1000, 1),
    ('BatchJobLog.BJLId', 1000, 1),
    ('BatchFiles.BFId', 1000, 1)
ON CONFLICT (seqname) DO NOTHING;

UPDATE sequences s
   SET lastvalue = greatest(s.lastvalue, m.maxid)
  FROM (
        SELECT 'AppUser.AUId' AS k, coalesce(max(AUId), 0) AS maxid FROM appuser
  UNION ALL SELECT 'LoginHistory.LHId', coalesce(max(LHId), 0) FROM loginhistory
  UNION ALL SELECT 'PasswordChangeHistory.PCHId', coalesce(max(PCHId), 0) FROM passwordchangehistory
  UNION ALL SELECT 'OneTimePasswords.OTPId', coalesce(max(OTPId), 0) FROM OneTimePasswords
  UNION ALL SELECT 'UserInfo.UIId', coalesce(max(UIId), 0) FROM UserInfo
  UNION ALL SELECT 'RoleMaster.RMId', coalesce(max(RMId), 0) FROM rolemaster
  UNION ALL SELECT 'AppUserRoles.AURId', coalesce(max(AURId), 0) FROM appuserroles
  UNION ALL SELECT 'RoleActionMappings.RAMId', coalesce(max(RAMId), 0) FROM roleactionmappings
  UNION ALL SELECT 'RegistryNodes.RNId', coalesce(max(RNId), 0) FROM registrynodes
  UNION ALL SELECT 'RegistryEntries.REId', coalesce(max(REId), 0) FROM registryentries
  UNION ALL SELECT 'RegistryEntryValues.REVId', coalesce(max(REVId), 0) FROM registryentryvalues
  UNION ALL SELECT 'RefCodes.RECId', coalesce(max(RECId), 0) FROM refcodes
  UNION ALL SELECT 'RefCodeValues.RCVId', coalesce(max(RCVId), 0) FROM refcodevalues
  UNION ALL SELECT 'ScheduleTask.STId', coalesce(max(STId), 0) FROM scheduletask
  UNION ALL SELECT 'ScheduleTaskRun.STRId', coalesce(max(STRId), 0) FROM scheduletaskrun
  UNION ALL SELECT 'MessageData.MDId', coalesce(max(MDId), 0) FROM MessageData
  UNION ALL SELECT 'issuetracker.ITId', coalesce(max(ITId), 0) FROM issuetracker
  UNION ALL SELECT 'BatchJobLog.BJLId', coalesce(max(BJLId), 0) FROM batchjoblog
  UNION ALL SELECT 'BatchFiles.BFId', coalesce(max(BFId), 0) FROM batchfiles
       ) m
 WHERE s.seqname = m.k
   AND s.lastvalue < m.maxid;

-- ---------------------------------------------------------------------------------------------
-- Batch files, job logs and file transfer (FTP/SFTP), against the stand-in servers
-- ---------------------------------------------------------------------------------------------
-- Registry settings read by the batch and file jobs, pointing at folders under /tmp/meltara and
-- at the stand-in servers of stubs/ (FtpServerStub on 127.0.0.1:2121, SftpServerStub on
-- 127.0.0.1:2222, both user meltara / meltara). Nodes and entries are found by name or created
-- with ids from nextval(), so this section can run twice and next to other sections' rows.
-- Structure values are "field=value^field=value"; each structure node's RNDescription lists
-- its field entry ids ("id^id").
CREATE OR REPLACE FUNCTION pg_temp.registry_node(p_name varchar, p_parent bigint, p_desc text) RETURNS bigint
LANGUAGE plpgsql AS $$
DECLARE lId bigint;
BEGIN
    SELECT RNId INTO lId FROM registrynodes WHERE RNName = p_name AND RNParentId = p_parent AND RNRecordVersion > 0
     ORDER BY RNId LIMIT 1;
    IF lId IS NULL THEN
        SELECT p_next INTO lId FROM nextval('RegistryNodes.RNId', 0, 0);
        INSERT INTO registrynodes (RNId, RNName, RNParentId, RNDescription, RNRecordCreator, RNRecordCreateTime, RNRecordVersion)
        VALUES (lId, p_name, p_parent, p_desc, 1, now(), 1);
    END IF;
    RETURN lId;
END $$;

-- An entry; a structure entry (p_fields given) gets its own structure node when it is created.
CREATE OR REPLACE FUNCTION pg_temp.registry_entry(p_name varchar, p_node bigint, p_type bigint, p_flags bigint, p_value text,
                                 p_fields text[] DEFAULT NULL)
RETURNS bigint LANGUAGE plpgsql AS $$
DECLARE lId bigint; lStruct bigint;
BEGIN
    SELECT REId INTO lId FROM registryentries WHERE "REName" = p_name AND RERNId = p_node AND RERecordVersion > 0
     ORDER BY REId LIMIT 1;
    IF lId IS NULL THEN
        IF p_fields IS NOT NULL THEN
            lStruct := pg_temp.registry_struct(p_name, p_fields);
        END IF;
        SELECT p_next INTO lId FROM nextval('RegistryEntries.REId', 0, 0);
        INSERT INTO registryentries (REId, "REName", RERNId, REDataType, REStructureRNId, REFlags, REValue,
                                     RERecordCreator, RERecordCreateTime, RERecordVersion)
        VALUES (lId, p_name, p_node, p_type, lStruct, p_flags, p_value, 1, now(), 1);
    END IF;
    RETURN lId;
END $$;

-- A structure node under the root node "structures" with one STRING field entry per name.
CREATE OR REPLACE FUNCTION pg_temp.registry_struct(p_name varchar, p_fields text[]) RETURNS bigint
LANGUAGE plpgsql AS $$
DECLARE lRoot bigint; lId bigint; lField text; lIds text[] := '{}';
BEGIN
    lRoot := pg_temp.registry_node('structures', 0, NULL);
    lId := pg_temp.registry_node(p_name, lRoot, NULL);
    FOREACH lField IN ARRAY p_fields LOOP
        lIds := lIds || pg_temp.registry_entry(lField, lId, 1, 0, NULL)::text;
    END LOOP;
    UPDATE registrynodes SET RNDescription = array_to_string(lIds, '^') WHERE RNId = lId AND RNDescription IS NULL;
    RETURN lId;
END $$;

CREATE OR REPLACE FUNCTION pg_temp.registry_value(p_entry bigint, p_seq bigint, p_key varchar, p_value text) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE lId bigint;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM registryentryvalues WHERE REVREId = p_entry AND REVRecordVersion > 0
                    AND REVSeqNo = p_seq AND REVKey IS NOT DISTINCT FROM p_key) THEN
        SELECT p_next INTO lId FROM nextval('RegistryEntryValues.REVId', 0, 0);
        INSERT INTO registryentryvalues (REVId, REVREId, REVSeqNo, REVKey, REVValue, REVRecordCreator, REVRecordCreateTime, REVRecordVersion)
        VALUES (lId, p_entry, p_seq, p_key, p_value, 1, now(), 1);
    END IF;
END $$;

DO $$
DECLARE
    lServer bigint; lUpload bigint; lOther bigint; lRemote bigint;
    lEntry bigint;
    lRemoteFields text[] := ARRAY['pattern', 'mode', 'host', 'port', 'username', 'password', 'proxyhost', 'proxyport',
                                  'proxyusername', 'proxypassword', 'path', 'filetype', 'filekey', 'authkey'];
BEGIN

    lServer := pg_temp.registry_node('server', 0, NULL);
    lUpload := pg_temp.registry_node('upload', lServer, NULL);
    lOther := pg_temp.registry_node('other', lServer, NULL);
    lRemote := pg_temp.registry_node('remotefile', lServer, NULL);

    -- Job log files <batchlogpath>/<JobCode>_<BJLId>.txt
    PERFORM pg_temp.registry_entry('batchlogpath', lUpload, 1, 0, '/tmp');
    -- Upload copies and RTN_ response files of FileUploadJob, keyed by job code or "default"
    lEntry := pg_temp.registry_entry('filepaths', lUpload, 0, 2, NULL, ARRAY['uploadpath', 'downloadpath', 'sourceserverkey']);
    PERFORM pg_temp.registry_value(lEntry, 0, 'default', 'uploadpath=/tmp/meltara/batch/upload^downloadpath=/tmp/meltara/batch/download');
    -- UploadFile (BatchFileCmdGroup), keyed by the filetype request value
    lEntry := pg_temp.registry_entry('uploadconfig', lOther, 0, 2, NULL, ARRAY['uploadpath', 'extentions']);
    PERFORM pg_temp.registry_value(lEntry, 0, 'DOC', 'uploadpath=/tmp/meltara/uploads^extentions=csv,txt,pdf');
    -- SendFileToServer / MarkProcessed: first entry whose pattern (and filekey, if given) matches
    lEntry := pg_temp.registry_entry('pushfileconfig', lRemote, 0, 1, NULL, lRemoteFields);
    PERFORM pg_temp.registry_value(lEntry, 1, NULL, 'pattern=(?!(?!.*\.csv$)(?!.*\.txt$)).*^filekey=ftp^mode=ftp^host=127.0.0.1^port=2121^username=meltara^password=meltara^path=/inbox^filetype=binary');
    PERFORM pg_temp.registry_value(lEntry, 2, NULL, 'pattern=(?!(?!.*\.csv$)(?!.*\.txt$)).*^filekey=sftp^mode=sftp^host=127.0.0.1^port=2222^username=meltara^password=meltara^path=/inbox');
    -- RemoteFileHelper.getFileFromRemoteServer, keyed by source server key
    lEntry := pg_temp.registry_entry('getfileconfig', lRemote, 0, 2, NULL, lRemoteFields);
    PERFORM pg_temp.registry_value(lEntry, 0, 'FTPOUT', 'mode=ftp^host=127.0.0.1^port=2121^username=meltara^password=meltara^path=/outbox^filetype=binary');
    PERFORM pg_temp.registry_value(lEntry, 0, 'SFTPOUT', 'mode=sftp^host=127.0.0.1^port=2222^username=meltara^password=meltara^path=/outbox');
    -- Local folder (ending with a separator) named by SendFileToServer/MarkProcessed srckey
    PERFORM pg_temp.registry_entry('outbox', lRemote, 1, 0, '/tmp/meltara/outbox/');
END $$;

-- Access control, registry, reference codes, issue tracker, canned replies and REST URLs
-- ---------------------------------------------------------------------------------------------
-- Registry rows (ids 601..699). A structure is a node whose RNDescription lists its field entry
-- ids ('^'-separated); a structure list is an entry with REDataType 0, REFlags 1 (multi-value)
-- and one registryentryvalues row per element, written 'field=value^field=value'.
--   common.admin.actiongrouplist / common.admin.actionslist: the actions AccessControlHelper
--     grants through roles (actionserverresourcelist = the Cmd names a role with the action may run).
--   common.resturl: keyed REST URL templates of RestFilter (key = base path, $n = n-th path part
--     after the base).
--   server.upload.filepaths key IMPREG: folders of the registry import (Upload), added to the
--     entry the batch section above creates.
-- ---------------------------------------------------------------------------------------------
INSERT INTO registrynodes (RNId, RNName, RNParentId, RNDescription, RNRecordCreator, RNRecordCreateTime, RNRecordVersion)
VALUES (601, 'common',      0,   NULL,                      1, now(), 1),
       (602, 'admin',       601, NULL,                      1, now(), 1),
       (604, 'actiongroup', 602, '611^612',                 1, now(), 1),
       (605, 'action',      602, '613^614^615^616^617^618', 1, now(), 1)
ON CONFLICT (RNId) DO NOTHING;

-- REDataType: 0 structure, 1 String, 2 Long
INSERT INTO registryentries (REId, "REName", RERNId, REDataType, REStructureRNId, REFlags, REValue, REDescription,
                             RERecordCreator, RERecordCreateTime, RERecordVersion)
VALUES (611, 'actiongroupid',            604, 2, NULL, 0, NULL, 'Id of the action group', 1, now(), 1),
       (612, 'actiongroupname',          604, 1, NULL, 0, NULL, 'Name of the action group', 1, now(), 1),
       (613, 'actionid',                 605, 2, NULL, 0, NULL, 'Id of the action (RAMActionId)', 1, now(), 1),
       (614, 'actionname',               605, 1, NULL, 0, NULL, 'Name of the action', 1, now(), 1),
       (615, 'actiongroupid',            605, 2, NULL, 0, NULL, 'Group of the action', 1, now(), 1),
       (616, 'actionusertypelist',       605, 1, NULL, 0, NULL, 'User types (AUType) offered the action, comma list', 1, now(), 1),
       (617, 'actionguiresourcelist',    605, 1, NULL, 0, NULL, 'Screens of the action, comma list', 1, now(), 1),
       (618, 'actionserverresourcelist', 605, 1, NULL, 0, NULL, 'Commands of the action, comma list', 1, now(), 1),
       (631, 'actiongrouplist',          602, 0, 604,  1, NULL, 'Action groups', 1, now(), 1),
       (632, 'actionslist',              602, 0, 605,  1, NULL, 'Actions', 1, now(), 1),
       (633, 'resturl',                  601, 1, NULL, 2, NULL, 'REST URL templates by base path', 1, now(), 1)
ON CONFLICT (REId) DO NOTHING;

INSERT INTO registryentryvalues (REVId, REVREId, REVSeqNo, REVKey, REVValue, REVRecordCreator, REVRecordCreateTime, REVRecordVersion)
VALUES (641, 631, 1, NULL, 'actiongroupid=1^actiongroupname=Administration', 1, now(), 1),
       (642, 631, 2, NULL, 'actiongroupid=2^actiongroupname=Reference data', 1, now(), 1),
       (643, 632, 1, NULL, 'actionid=1^actionname=Roles^actiongroupid=1^actionusertypelist=1^actionguiresourcelist=roles.html^actionserverresourcelist=SaveRole,DeleteRole', 1, now(), 1),
       (644, 632, 2, NULL, 'actionid=2^actionname=Reference codes^actiongroupid=2^actionusertypelist=1^actionguiresourcelist=refcodes.html^actionserverresourcelist=SaveRefCodes,DeleteRefCodes', 1, now(), 1),
       (645, 632, 3, NULL, 'actionid=3^actionname=Reference code values^actiongroupid=2^actionusertypelist=1,2^actionguiresourcelist=refcodevalues.html^actionserverresourcelist=SaveRefCodeValues,DeleteRefCodeValues', 1, now(), 1),
       (646, 633, 0, '/rest/issues',     '/ControllerServlet?Cmd=ListIssueTrackers&ITId=$0', 1, now(), 1),
       (647, 633, 0, '/rest/serverinfo', '/ControllerServlet?Cmd=GetServerInfo', 1, now(), 1)
ON CONFLICT (REVId) DO NOTHING;

INSERT INTO registryentryvalues (REVId, REVREId, REVSeqNo, REVKey, REVValue, REVRecordCreator, REVRecordCreateTime, REVRecordVersion)
SELECT 648, f.REId, 0, 'IMPREG', 'uploadpath=/tmp^downloadpath=/tmp', 1, now(), 1
  FROM registryentries f
  JOIN registrynodes u ON u.RNId = f.RERNId AND u.RNName = 'upload' AND u.RNRecordVersion > 0
  JOIN registrynodes s ON s.RNId = u.RNParentId AND s.RNName = 'server' AND s.RNParentId = 0 AND s.RNRecordVersion > 0
 WHERE f."REName" = 'filepaths' AND f.RERecordVersion > 0
   AND NOT EXISTS (SELECT 1 FROM registryentryvalues v WHERE v.REVREId = f.REId AND v.REVKey = 'IMPREG' AND v.REVRecordVersion > 0)
 ORDER BY f.REId LIMIT 1
ON CONFLICT (REVId) DO NOTHING;

-- Role 'Administrator' with every seeded action, given to the administrator (AUId 1).
INSERT INTO rolemaster (RMId, RMName, RMCategory, RMOwner, RMDesc, RMStatus, RMRecordCreator, RMRecordCreateTime, RMRecordVersion)
VALUES (601, 'Administrator', '1', NULL, 'All actions', 1, 1, now(), 1)
ON CONFLICT (RMId) DO NOTHING;

INSERT INTO roleactionmappings (RAMId, RAMRMId, RAMActionId, RAMRecordCreator, RAMRecordCreateTime, RAMRecordVersion)
VALUES (601, 601, 1, 1, now(), 1),
       (602, 601, 2, 1, now(), 1),
       (603, 601, 3, 1, now(), 1)
ON CONFLICT (RAMId) DO NOTHING;

INSERT INTO appuserroles (AURId, AURAUId, AURRMId, AURRecordCreator, AURRecordCreateTime, AURRecordVersion)
VALUES (601, 1, 601, 1, now(), 1)
ON CONFLICT (AURId) DO NOTHING;

-- Login, session, password, 2FA/OTP and user info
-- ---------------------------------------------------------------------------------------------
-- Registry structures LoginCmdGroup.init reads at start-up (change REValue, then restart):
--   server.login.2faquestions  enable, mandatory (Y/N), promptcount
--   server.login.2faotp        enable, mandatory, otpemail, otpsms, otpuseremailmobile,
--                              mandatoryserververification (Y/N), otplength, otpexpiryminutes,
--                              otpresendsleepminutes, otpresendmaxcount
-- Seeded switched off (enable=N), so logins work as without them. A structure node's
-- description lists the ids of its field entries; the login node hangs under the root "server".
-- ---------------------------------------------------------------------------------------------
INSERT INTO registrynodes (RNId, RNName, RNParentId, RNDescription, RNRecordCreator, RNRecordCreateTime, RNRecordVersion)
SELECT 951, 'server', 0, NULL, 1, now(), 1
 WHERE NOT EXISTS (SELECT 1 FROM registrynodes WHERE RNName = 'server' AND RNParentId = 0 AND RNRecordVersion > 0)
ON CONFLICT (RNId) DO NOTHING;
INSERT INTO registrynodes (RNId, RNName, RNParentId, RNDescription, RNRecordCreator, RNRecordCreateTime, RNRecordVersion)
SELECT 952, 'login', min(RNId), NULL, 1, now(), 1
  FROM registrynodes WHERE RNName = 'server' AND RNParentId = 0 AND RNRecordVersion > 0
ON CONFLICT (RNId) DO NOTHING;
INSERT INTO registrynodes (RNId, RNName, RNParentId, RNDescription, RNRecordCreator, RNRecordCreateTime, RNRecordVersion)
VALUES (953, 'loginstructures', 0, NULL, 1, now(), 1),
       (954, '2faquestions', 953, '961^962^963', 1, now(), 1),
       (955, '2faotp', 953, '964^965^966^967^968^969^970^971^972^973', 1, now(), 1)
ON CONFLICT (RNId) DO NOTHING;

-- REDataType: 0 structure, 2 Long, 7 Boolean
INSERT INTO registryentries (REId, "REName", RERNId, REDataType, REStructureRNId, REFlags, REValue, REDescription,
                             RERecordCreator, RERecordCreateTime, RERecordVersion)
VALUES (961, 'enable', 954, 7, NULL, 0, NULL, '2FA by security questions on', 1, now(), 1),
       (962, 'mandatory', 954, 7, NULL, 0, NULL, 'Users without questions must set them', 1, now(), 1),
       (963, 'promptcount', 954, 2, NULL, 0, NULL, 'Questions asked at login', 1, now(), 1),
       (964, 'enable', 955, 7, NULL, 0, NULL, '2FA by one-time password on (overrides questions)', 1, now(), 1),
       (965, 'mandatory', 955, 7, NULL, 0, NULL, 'Users without e-mail/mobile must set them', 1, now(), 1),
       (966, 'otpemail', 955, 7, NULL, 0, NULL, 'Send the OTP by e-mail', 1, now(), 1),
       (967, 'otpsms', 955, 7, NULL, 0, NULL, 'Send the OTP by SMS', 1, now(), 1),
       (968, 'otpuseremailmobile', 955, 7, NULL, 0, NULL, 'Use the AppUser e-mail/mobile, not the 2FA profile', 1, now(), 1),
       (969, 'mandatoryserververification', 955, 7, NULL, 0, NULL, 'Also require a secret text or image', 1, now(), 1),
       (970, 'otplength', 955, 2, NULL, 0, NULL, 'Digits of the OTP', 1, now(), 1),
       (971, 'otpexpiryminutes', 955, 2, NULL, 0, NULL, 'Minutes the OTP is valid', 1, now(), 1),
       (972, 'otpresendsleepminutes', 955, 2, NULL, 0, NULL, 'Minutes before ResendOTP is allowed', 1, now(), 1),
       (973, 'otpresendmaxcount', 955, 2, NULL, 0, NULL, 'Times the OTP may be sent', 1, now(), 1),
       (981, '2faquestions', 952, 0, 954, 0, 'enable=N^mandatory=N^promptcount=1', '2FA by security questions', 1, now(), 1),
       (982, '2faotp', 952, 0, 955, 0,
        'enable=N^mandatory=N^otpemail=Y^otpsms=Y^otpuseremailmobile=N^mandatoryserververification=N^otplength=4^otpexpiryminutes=15^otpresendsleepminutes=2^otpresendmaxcount=5',
        '2FA by one-time password', 1, now(), 1)
ON CONFLICT (REId) DO NOTHING;
