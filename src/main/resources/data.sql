-- Seed (idempotent): one permission per BasePermission constant, and the administrator.
INSERT INTO wsp_permission (permission_name) SELECT 'READ' WHERE NOT EXISTS (SELECT 1 FROM wsp_permission WHERE permission_name = 'READ');
INSERT INTO wsp_permission (permission_name) SELECT 'CREATE' WHERE NOT EXISTS (SELECT 1 FROM wsp_permission WHERE permission_name = 'CREATE');
INSERT INTO wsp_permission (permission_name) SELECT 'UPDATE' WHERE NOT EXISTS (SELECT 1 FROM wsp_permission WHERE permission_name = 'UPDATE');
INSERT INTO wsp_permission (permission_name) SELECT 'DELETE' WHERE NOT EXISTS (SELECT 1 FROM wsp_permission WHERE permission_name = 'DELETE');
INSERT INTO wsp_user (username, password, full_name, company, category, active, creation_time, created_by_user,
    password_change_time, reset_password, classic_ui_allowed, failed_login_attempts, delay_period)
SELECT 'admin', '{bcrypt}$2a$10$XyVA.eGEFLVYRTDwJhP3EeUBjgNpCujstz6U1/KbcuF.nf3M5IAku', 'Administrator', '', 'CATEGORY_ADMIN', TRUE,
    CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP, FALSE, FALSE, 0, 0
WHERE NOT EXISTS (SELECT 1 FROM wsp_user WHERE username = 'admin');
