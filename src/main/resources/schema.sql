-- Tables
CREATE TABLE IF NOT EXISTS dbp_system_settings (
    settings_id INT NOT NULL,
    settings_session_timeout INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (settings_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_user (
    user_id INT NOT NULL AUTO_INCREMENT,
    user_username VARCHAR(255) NOT NULL,
    user_email VARCHAR(255) NOT NULL,
    user_fullname VARCHAR(255),
    user_lastname VARCHAR(255),
    user_number VARCHAR(255),
    user_password VARCHAR(255) NOT NULL,
    user_salt VARCHAR(255) NOT NULL,
    user_iterator INT NOT NULL,
    user_suspended TINYINT(1) NOT NULL,
    user_validator_a INT NOT NULL,
    user_validator_b INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (user_id),
    KEY (user_username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_role (
    role_id INT NOT NULL,
    role_name VARCHAR(255) NOT NULL,
    role_description VARCHAR(255),
    PRIMARY KEY (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_user_role (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (user_id, role_id),
    FOREIGN KEY (user_id) REFERENCES dbp_user (user_id) ON DELETE CASCADE,
    FOREIGN KEY (role_id) REFERENCES dbp_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_user_activity (
    user_activity_id INT NOT NULL AUTO_INCREMENT,
    user_id INT NOT NULL,
    user_activity TEXT,
    user_activity_type VARCHAR(255),
    user_activity_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (user_activity_id),
    KEY (user_id),
    KEY (user_activity_timestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_package (
    package_id INT NOT NULL AUTO_INCREMENT,
    package_name VARCHAR(255) NOT NULL,
    package_version VARCHAR(255) NOT NULL,
    package_type VARCHAR(255),
    package_description TEXT,
    package_url VARCHAR(1024),
    package_installable TINYINT(1),
    package_active_version TINYINT(1),
    package_distro VARCHAR(255),
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (package_id),
    KEY (package_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock (
    dock_id INT NOT NULL AUTO_INCREMENT,
    dock_mac VARCHAR(255) NOT NULL,
    dock_name VARCHAR(255),
    dock_description TEXT,
    dock_last_online DATETIME,
    dock_last_ip VARCHAR(255),
    dock_status TINYINT(1) NOT NULL,
    dock_distro VARCHAR(255),
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_id),
    KEY (dock_mac)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key (
    key_id VARCHAR(255) NOT NULL,
    key_serial_number INT NOT NULL,
    key_box_number VARCHAR(255),
    key_version VARCHAR(255),
    key_version_old VARCHAR(255),
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (key_id),
    KEY (key_serial_number),
    KEY (key_box_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_package (
    dock_id INT NOT NULL,
    package_id INT NOT NULL,
    dock_schedule_id INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_id, package_id),
    FOREIGN KEY (dock_id) REFERENCES dbp_dock (dock_id) ON DELETE CASCADE,
    FOREIGN KEY (package_id) REFERENCES dbp_package (package_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_key (
    dock_id INT NOT NULL,
    key_id VARCHAR(255) NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_id, key_id),
    FOREIGN KEY (dock_id) REFERENCES dbp_dock (dock_id) ON DELETE CASCADE,
    FOREIGN KEY (key_id) REFERENCES dbp_key (key_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_certificate (
    certificate_id INT NOT NULL AUTO_INCREMENT,
    dock_id INT NOT NULL,
    certificate_dn VARCHAR(1024),
    certificate_expiry_date DATETIME,
    certificate_issue_date DATETIME,
    certificate_old_csr TEXT,
    scheduled_certificate TEXT,
    PRIMARY KEY (certificate_id),
    KEY (dock_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_schedule (
    dock_schedule_id INT NOT NULL AUTO_INCREMENT,
    dock_schedule_name VARCHAR(255) NOT NULL,
    dock_schedule_description TEXT,
    dock_schedule_start DATETIME NOT NULL,
    dock_schedule_end DATETIME NOT NULL,
    requester_id INT NOT NULL,
    approver_id INT NOT NULL,
    dock_schedule_active TINYINT(1) NOT NULL,
    dock_schedule_completed TINYINT(1) NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_schedule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_schedule_item (
    dock_schedule_item_id INT NOT NULL AUTO_INCREMENT,
    dock_id INT NOT NULL,
    dock_schedule_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_schedule_item_id),
    FOREIGN KEY (dock_id) REFERENCES dbp_dock (dock_id) ON DELETE CASCADE,
    FOREIGN KEY (dock_schedule_id) REFERENCES dbp_dock_schedule (dock_schedule_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_task (
    dock_task_id INT NOT NULL AUTO_INCREMENT,
    dock_schedule_id INT NOT NULL,
    dock_task_type VARCHAR(255) NOT NULL,
    package_id INT NOT NULL,
    certificate_id INT NOT NULL,
    hostname VARCHAR(255),
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_task_id),
    KEY (package_id),
    KEY (certificate_id),
    FOREIGN KEY (dock_schedule_id) REFERENCES dbp_dock_schedule (dock_schedule_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_task_item (
    dock_schedule_item_id INT NOT NULL,
    dock_task_id INT NOT NULL,
    dock_task_item_status VARCHAR(255) NOT NULL,
    dock_task_item_status_description TEXT,
    dock_task_item_action VARCHAR(255),
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (dock_schedule_item_id, dock_task_id),
    FOREIGN KEY (dock_schedule_item_id) REFERENCES dbp_dock_schedule_item (dock_schedule_item_id) ON DELETE CASCADE,
    FOREIGN KEY (dock_task_id) REFERENCES dbp_dock_task (dock_task_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_schedule (
    key_schedule_id INT NOT NULL AUTO_INCREMENT,
    key_schedule_name VARCHAR(255) NOT NULL,
    key_schedule_description TEXT,
    key_schedule_start DATETIME NOT NULL,
    key_schedule_end DATETIME NOT NULL,
    requester_id INT NOT NULL,
    approver_id INT NOT NULL,
    key_schedule_active TINYINT(1) NOT NULL,
    key_schedule_completed TINYINT(1) NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (key_schedule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_schedule_item (
    key_schedule_item_id INT NOT NULL AUTO_INCREMENT,
    key_id VARCHAR(255) NOT NULL,
    key_schedule_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (key_schedule_item_id),
    FOREIGN KEY (key_id) REFERENCES dbp_key (key_id) ON DELETE CASCADE,
    FOREIGN KEY (key_schedule_id) REFERENCES dbp_key_schedule (key_schedule_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_task (
    key_task_id INT NOT NULL AUTO_INCREMENT,
    key_schedule_id INT NOT NULL,
    key_task_type VARCHAR(255) NOT NULL,
    package_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (key_task_id),
    FOREIGN KEY (key_schedule_id) REFERENCES dbp_key_schedule (key_schedule_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_task_item (
    key_schedule_item_id INT NOT NULL,
    key_task_id INT NOT NULL,
    key_task_item_status VARCHAR(255) NOT NULL,
    key_task_item_status_description TEXT,
    last_changed_by INT NOT NULL,
    last_changed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (key_schedule_item_id, key_task_id),
    FOREIGN KEY (key_schedule_item_id) REFERENCES dbp_key_schedule_item (key_schedule_item_id) ON DELETE CASCADE,
    FOREIGN KEY (key_task_id) REFERENCES dbp_key_task (key_task_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_job (
    id INT NOT NULL AUTO_INCREMENT,
    job_id VARCHAR(255) NOT NULL,
    job_type VARCHAR(255) NOT NULL,
    job_topic VARCHAR(255),
    job_payload LONGBLOB,
    job_created_on DATETIME,
    job_started_on DATETIME,
    job_completed_on DATETIME,
    job_status VARCHAR(255),
    job_retries INT,
    job_max_retries INT,
    job_timeout_minutes INT,
    job_dock_id INT,
    PRIMARY KEY (id),
    KEY (job_id),
    FOREIGN KEY (job_dock_id) REFERENCES dbp_dock (dock_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
-- History tables
CREATE TABLE IF NOT EXISTS dbp_user_history (
    user_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    user_history_action VARCHAR(16) NOT NULL,
    user_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    user_username VARCHAR(255) NOT NULL,
    user_email VARCHAR(255) NOT NULL,
    user_fullname VARCHAR(255),
    user_lastname VARCHAR(255),
    user_number VARCHAR(255),
    user_suspended TINYINT(1),
    user_validator_a INT NOT NULL,
    user_validator_b INT NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (user_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_user_role_history (
    user_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    user_role_history_action VARCHAR(16) NOT NULL,
    user_role_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    role_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (user_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_package_history (
    package_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    package_history_action VARCHAR(16) NOT NULL,
    package_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    package_name VARCHAR(255) NOT NULL,
    package_version VARCHAR(255) NOT NULL,
    package_type VARCHAR(255),
    package_description TEXT,
    package_url VARCHAR(1024),
    package_installable TINYINT(1),
    package_active_version TINYINT(1),
    last_changed_by INT NOT NULL,
    PRIMARY KEY (package_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_history (
    dock_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_history_action VARCHAR(16) NOT NULL,
    dock_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dock_mac VARCHAR(255) NOT NULL,
    dock_name VARCHAR(255),
    dock_description TEXT,
    dock_last_online DATETIME,
    dock_last_ip VARCHAR(255),
    dock_status TINYINT(1) NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (dock_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_package_history (
    dock_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_package_history_action VARCHAR(16) NOT NULL,
    dock_package_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    package_id INT NOT NULL,
    dock_schedule_id INT NOT NULL,
    PRIMARY KEY (dock_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_schedule_history (
    dock_schedule_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_schedule_history_action VARCHAR(16) NOT NULL,
    dock_schedule_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dock_schedule_name VARCHAR(255) NOT NULL,
    dock_schedule_description TEXT,
    dock_schedule_start DATETIME NOT NULL,
    dock_schedule_end DATETIME NOT NULL,
    requester_id INT NOT NULL,
    approver_id INT NOT NULL,
    dock_schedule_active TINYINT(1) NOT NULL,
    dock_schedule_completed TINYINT(1) NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (dock_schedule_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_schedule_item_history (
    dock_schedule_item_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_schedule_item_history_action VARCHAR(16) NOT NULL,
    dock_schedule_item_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dock_id INT NOT NULL,
    dock_schedule_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (dock_schedule_item_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_task_history (
    dock_task_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_task_history_action VARCHAR(16) NOT NULL,
    dock_task_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dock_schedule_id INT NOT NULL,
    dock_task_type VARCHAR(255) NOT NULL,
    package_id INT NOT NULL,
    certificate_id INT NOT NULL,
    hostname VARCHAR(255),
    last_changed_by INT NOT NULL,
    PRIMARY KEY (dock_task_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_dock_task_item_history (
    dock_schedule_item_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    dock_task_item_history_action VARCHAR(16) NOT NULL,
    dock_task_item_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dock_task_id INT NOT NULL,
    dock_task_item_status VARCHAR(255) NOT NULL,
    dock_task_item_status_description TEXT,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (dock_schedule_item_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_history (
    key_id VARCHAR(255) NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    key_history_action VARCHAR(16) NOT NULL,
    key_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    key_serial_number INT NOT NULL,
    key_box_number VARCHAR(255),
    key_version VARCHAR(255),
    key_version_old VARCHAR(255),
    last_changed_by INT NOT NULL,
    PRIMARY KEY (key_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_schedule_history (
    key_schedule_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    key_schedule_history_action VARCHAR(16) NOT NULL,
    key_schedule_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    key_schedule_name VARCHAR(255) NOT NULL,
    key_schedule_description TEXT,
    key_schedule_start DATETIME NOT NULL,
    key_schedule_end DATETIME NOT NULL,
    requester_id INT NOT NULL,
    approver_id INT NOT NULL,
    key_schedule_active TINYINT(1) NOT NULL,
    key_schedule_completed TINYINT(1) NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (key_schedule_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_schedule_item_history (
    key_schedule_item_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    key_schedule_item_history_action VARCHAR(16) NOT NULL,
    key_schedule_item_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    key_id VARCHAR(255) NOT NULL,
    key_schedule_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (key_schedule_item_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_task_history (
    key_task_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    key_task_history_action VARCHAR(16) NOT NULL,
    key_task_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    key_schedule_id INT NOT NULL,
    key_task_type VARCHAR(255) NOT NULL,
    package_id INT NOT NULL,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (key_task_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
CREATE TABLE IF NOT EXISTS dbp_key_task_item_history (
    key_schedule_item_id INT NOT NULL,
    revision_number INT NOT NULL AUTO_INCREMENT,
    key_task_item_history_action VARCHAR(16) NOT NULL,
    key_task_item_history_timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    key_task_id INT NOT NULL,
    key_task_item_status VARCHAR(255) NOT NULL,
    key_task_item_status_description TEXT,
    last_changed_by INT NOT NULL,
    PRIMARY KEY (key_schedule_item_id, revision_number),
    KEY (revision_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
$$
-- History triggers
CREATE OR REPLACE TRIGGER dbp_user_after_insert AFTER INSERT ON dbp_user FOR EACH ROW
    INSERT INTO dbp_user_history (user_history_action, user_id, user_username, user_email, user_fullname, user_lastname, user_number, user_suspended, user_validator_a, user_validator_b, last_changed_by)
    VALUES ('INSERT', NEW.user_id, NEW.user_username, NEW.user_email, NEW.user_fullname, NEW.user_lastname, NEW.user_number, NEW.user_suspended, NEW.user_validator_a, NEW.user_validator_b, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_user_after_update AFTER UPDATE ON dbp_user FOR EACH ROW
    INSERT INTO dbp_user_history (user_history_action, user_id, user_username, user_email, user_fullname, user_lastname, user_number, user_suspended, user_validator_a, user_validator_b, last_changed_by)
    VALUES ('UPDATE', NEW.user_id, NEW.user_username, NEW.user_email, NEW.user_fullname, NEW.user_lastname, NEW.user_number, NEW.user_suspended, NEW.user_validator_a, NEW.user_validator_b, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_user_after_delete AFTER DELETE ON dbp_user FOR EACH ROW
    INSERT INTO dbp_user_history (user_history_action, user_id, user_username, user_email, user_fullname, user_lastname, user_number, user_suspended, user_validator_a, user_validator_b, last_changed_by)
    VALUES ('DELETE', OLD.user_id, OLD.user_username, OLD.user_email, OLD.user_fullname, OLD.user_lastname, OLD.user_number, OLD.user_suspended, OLD.user_validator_a, OLD.user_validator_b, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_user_role_after_insert AFTER INSERT ON dbp_user_role FOR EACH ROW
    INSERT INTO dbp_user_role_history (user_role_history_action, user_id, role_id, last_changed_by)
    VALUES ('INSERT', NEW.user_id, NEW.role_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_user_role_after_update AFTER UPDATE ON dbp_user_role FOR EACH ROW
    INSERT INTO dbp_user_role_history (user_role_history_action, user_id, role_id, last_changed_by)
    VALUES ('UPDATE', NEW.user_id, NEW.role_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_user_role_after_delete AFTER DELETE ON dbp_user_role FOR EACH ROW
    INSERT INTO dbp_user_role_history (user_role_history_action, user_id, role_id, last_changed_by)
    VALUES ('DELETE', OLD.user_id, OLD.role_id, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_package_after_insert AFTER INSERT ON dbp_package FOR EACH ROW
    INSERT INTO dbp_package_history (package_history_action, package_id, package_name, package_version, package_type, package_description, package_url, package_installable, package_active_version, last_changed_by)
    VALUES ('INSERT', NEW.package_id, NEW.package_name, NEW.package_version, NEW.package_type, NEW.package_description, NEW.package_url, NEW.package_installable, NEW.package_active_version, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_package_after_update AFTER UPDATE ON dbp_package FOR EACH ROW
    INSERT INTO dbp_package_history (package_history_action, package_id, package_name, package_version, package_type, package_description, package_url, package_installable, package_active_version, last_changed_by)
    VALUES ('UPDATE', NEW.package_id, NEW.package_name, NEW.package_version, NEW.package_type, NEW.package_description, NEW.package_url, NEW.package_installable, NEW.package_active_version, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_package_after_delete AFTER DELETE ON dbp_package FOR EACH ROW
    INSERT INTO dbp_package_history (package_history_action, package_id, package_name, package_version, package_type, package_description, package_url, package_installable, package_active_version, last_changed_by)
    VALUES ('DELETE', OLD.package_id, OLD.package_name, OLD.package_version, OLD.package_type, OLD.package_description, OLD.package_url, OLD.package_installable, OLD.package_active_version, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_after_insert AFTER INSERT ON dbp_dock FOR EACH ROW
    INSERT INTO dbp_dock_history (dock_history_action, dock_id, dock_mac, dock_name, dock_description, dock_last_online, dock_last_ip, dock_status, last_changed_by)
    VALUES ('INSERT', NEW.dock_id, NEW.dock_mac, NEW.dock_name, NEW.dock_description, NEW.dock_last_online, NEW.dock_last_ip, NEW.dock_status, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_after_update AFTER UPDATE ON dbp_dock FOR EACH ROW
    INSERT INTO dbp_dock_history (dock_history_action, dock_id, dock_mac, dock_name, dock_description, dock_last_online, dock_last_ip, dock_status, last_changed_by)
    VALUES ('UPDATE', NEW.dock_id, NEW.dock_mac, NEW.dock_name, NEW.dock_description, NEW.dock_last_online, NEW.dock_last_ip, NEW.dock_status, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_after_delete AFTER DELETE ON dbp_dock FOR EACH ROW
    INSERT INTO dbp_dock_history (dock_history_action, dock_id, dock_mac, dock_name, dock_description, dock_last_online, dock_last_ip, dock_status, last_changed_by)
    VALUES ('DELETE', OLD.dock_id, OLD.dock_mac, OLD.dock_name, OLD.dock_description, OLD.dock_last_online, OLD.dock_last_ip, OLD.dock_status, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_package_after_insert AFTER INSERT ON dbp_dock_package FOR EACH ROW
    INSERT INTO dbp_dock_package_history (dock_package_history_action, dock_id, package_id, dock_schedule_id)
    VALUES ('INSERT', NEW.dock_id, NEW.package_id, NEW.dock_schedule_id)
$$
CREATE OR REPLACE TRIGGER dbp_dock_package_after_update AFTER UPDATE ON dbp_dock_package FOR EACH ROW
    INSERT INTO dbp_dock_package_history (dock_package_history_action, dock_id, package_id, dock_schedule_id)
    VALUES ('UPDATE', NEW.dock_id, NEW.package_id, NEW.dock_schedule_id)
$$
CREATE OR REPLACE TRIGGER dbp_dock_package_after_delete AFTER DELETE ON dbp_dock_package FOR EACH ROW
    INSERT INTO dbp_dock_package_history (dock_package_history_action, dock_id, package_id, dock_schedule_id)
    VALUES ('DELETE', OLD.dock_id, OLD.package_id, OLD.dock_schedule_id)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_after_insert AFTER INSERT ON dbp_dock_schedule FOR EACH ROW
    INSERT INTO dbp_dock_schedule_history (dock_schedule_history_action, dock_schedule_id, dock_schedule_name, dock_schedule_description, dock_schedule_start, dock_schedule_end, requester_id, approver_id, dock_schedule_active, dock_schedule_completed, last_changed_by)
    VALUES ('INSERT', NEW.dock_schedule_id, NEW.dock_schedule_name, NEW.dock_schedule_description, NEW.dock_schedule_start, NEW.dock_schedule_end, NEW.requester_id, NEW.approver_id, NEW.dock_schedule_active, NEW.dock_schedule_completed, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_after_update AFTER UPDATE ON dbp_dock_schedule FOR EACH ROW
    INSERT INTO dbp_dock_schedule_history (dock_schedule_history_action, dock_schedule_id, dock_schedule_name, dock_schedule_description, dock_schedule_start, dock_schedule_end, requester_id, approver_id, dock_schedule_active, dock_schedule_completed, last_changed_by)
    VALUES ('UPDATE', NEW.dock_schedule_id, NEW.dock_schedule_name, NEW.dock_schedule_description, NEW.dock_schedule_start, NEW.dock_schedule_end, NEW.requester_id, NEW.approver_id, NEW.dock_schedule_active, NEW.dock_schedule_completed, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_after_delete AFTER DELETE ON dbp_dock_schedule FOR EACH ROW
    INSERT INTO dbp_dock_schedule_history (dock_schedule_history_action, dock_schedule_id, dock_schedule_name, dock_schedule_description, dock_schedule_start, dock_schedule_end, requester_id, approver_id, dock_schedule_active, dock_schedule_completed, last_changed_by)
    VALUES ('DELETE', OLD.dock_schedule_id, OLD.dock_schedule_name, OLD.dock_schedule_description, OLD.dock_schedule_start, OLD.dock_schedule_end, OLD.requester_id, OLD.approver_id, OLD.dock_schedule_active, OLD.dock_schedule_completed, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_item_after_insert AFTER INSERT ON dbp_dock_schedule_item FOR EACH ROW
    INSERT INTO dbp_dock_schedule_item_history (dock_schedule_item_history_action, dock_schedule_item_id, dock_id, dock_schedule_id, last_changed_by)
    VALUES ('INSERT', NEW.dock_schedule_item_id, NEW.dock_id, NEW.dock_schedule_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_item_after_update AFTER UPDATE ON dbp_dock_schedule_item FOR EACH ROW
    INSERT INTO dbp_dock_schedule_item_history (dock_schedule_item_history_action, dock_schedule_item_id, dock_id, dock_schedule_id, last_changed_by)
    VALUES ('UPDATE', NEW.dock_schedule_item_id, NEW.dock_id, NEW.dock_schedule_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_item_after_delete AFTER DELETE ON dbp_dock_schedule_item FOR EACH ROW
    INSERT INTO dbp_dock_schedule_item_history (dock_schedule_item_history_action, dock_schedule_item_id, dock_id, dock_schedule_id, last_changed_by)
    VALUES ('DELETE', OLD.dock_schedule_item_id, OLD.dock_id, OLD.dock_schedule_id, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_after_insert AFTER INSERT ON dbp_dock_task FOR EACH ROW
    INSERT INTO dbp_dock_task_history (dock_task_history_action, dock_task_id, dock_schedule_id, dock_task_type, package_id, certificate_id, hostname, last_changed_by)
    VALUES ('INSERT', NEW.dock_task_id, NEW.dock_schedule_id, NEW.dock_task_type, NEW.package_id, NEW.certificate_id, NEW.hostname, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_after_update AFTER UPDATE ON dbp_dock_task FOR EACH ROW
    INSERT INTO dbp_dock_task_history (dock_task_history_action, dock_task_id, dock_schedule_id, dock_task_type, package_id, certificate_id, hostname, last_changed_by)
    VALUES ('UPDATE', NEW.dock_task_id, NEW.dock_schedule_id, NEW.dock_task_type, NEW.package_id, NEW.certificate_id, NEW.hostname, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_after_delete AFTER DELETE ON dbp_dock_task FOR EACH ROW
    INSERT INTO dbp_dock_task_history (dock_task_history_action, dock_task_id, dock_schedule_id, dock_task_type, package_id, certificate_id, hostname, last_changed_by)
    VALUES ('DELETE', OLD.dock_task_id, OLD.dock_schedule_id, OLD.dock_task_type, OLD.package_id, OLD.certificate_id, OLD.hostname, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_item_after_insert AFTER INSERT ON dbp_dock_task_item FOR EACH ROW
    INSERT INTO dbp_dock_task_item_history (dock_task_item_history_action, dock_schedule_item_id, dock_task_id, dock_task_item_status, dock_task_item_status_description, last_changed_by)
    VALUES ('INSERT', NEW.dock_schedule_item_id, NEW.dock_task_id, NEW.dock_task_item_status, NEW.dock_task_item_status_description, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_item_after_update AFTER UPDATE ON dbp_dock_task_item FOR EACH ROW
    INSERT INTO dbp_dock_task_item_history (dock_task_item_history_action, dock_schedule_item_id, dock_task_id, dock_task_item_status, dock_task_item_status_description, last_changed_by)
    VALUES ('UPDATE', NEW.dock_schedule_item_id, NEW.dock_task_id, NEW.dock_task_item_status, NEW.dock_task_item_status_description, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_item_after_delete AFTER DELETE ON dbp_dock_task_item FOR EACH ROW
    INSERT INTO dbp_dock_task_item_history (dock_task_item_history_action, dock_schedule_item_id, dock_task_id, dock_task_item_status, dock_task_item_status_description, last_changed_by)
    VALUES ('DELETE', OLD.dock_schedule_item_id, OLD.dock_task_id, OLD.dock_task_item_status, OLD.dock_task_item_status_description, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_after_insert AFTER INSERT ON dbp_key FOR EACH ROW
    INSERT INTO dbp_key_history (key_history_action, key_id, key_serial_number, key_box_number, key_version, key_version_old, last_changed_by)
    VALUES ('INSERT', NEW.key_id, NEW.key_serial_number, NEW.key_box_number, NEW.key_version, NEW.key_version_old, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_after_update AFTER UPDATE ON dbp_key FOR EACH ROW
    INSERT INTO dbp_key_history (key_history_action, key_id, key_serial_number, key_box_number, key_version, key_version_old, last_changed_by)
    VALUES ('UPDATE', NEW.key_id, NEW.key_serial_number, NEW.key_box_number, NEW.key_version, NEW.key_version_old, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_after_delete AFTER DELETE ON dbp_key FOR EACH ROW
    INSERT INTO dbp_key_history (key_history_action, key_id, key_serial_number, key_box_number, key_version, key_version_old, last_changed_by)
    VALUES ('DELETE', OLD.key_id, OLD.key_serial_number, OLD.key_box_number, OLD.key_version, OLD.key_version_old, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_after_insert AFTER INSERT ON dbp_key_schedule FOR EACH ROW
    INSERT INTO dbp_key_schedule_history (key_schedule_history_action, key_schedule_id, key_schedule_name, key_schedule_description, key_schedule_start, key_schedule_end, requester_id, approver_id, key_schedule_active, key_schedule_completed, last_changed_by)
    VALUES ('INSERT', NEW.key_schedule_id, NEW.key_schedule_name, NEW.key_schedule_description, NEW.key_schedule_start, NEW.key_schedule_end, NEW.requester_id, NEW.approver_id, NEW.key_schedule_active, NEW.key_schedule_completed, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_after_update AFTER UPDATE ON dbp_key_schedule FOR EACH ROW
    INSERT INTO dbp_key_schedule_history (key_schedule_history_action, key_schedule_id, key_schedule_name, key_schedule_description, key_schedule_start, key_schedule_end, requester_id, approver_id, key_schedule_active, key_schedule_completed, last_changed_by)
    VALUES ('UPDATE', NEW.key_schedule_id, NEW.key_schedule_name, NEW.key_schedule_description, NEW.key_schedule_start, NEW.key_schedule_end, NEW.requester_id, NEW.approver_id, NEW.key_schedule_active, NEW.key_schedule_completed, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_after_delete AFTER DELETE ON dbp_key_schedule FOR EACH ROW
    INSERT INTO dbp_key_schedule_history (key_schedule_history_action, key_schedule_id, key_schedule_name, key_schedule_description, key_schedule_start, key_schedule_end, requester_id, approver_id, key_schedule_active, key_schedule_completed, last_changed_by)
    VALUES ('DELETE', OLD.key_schedule_id, OLD.key_schedule_name, OLD.key_schedule_description, OLD.key_schedule_start, OLD.key_schedule_end, OLD.requester_id, OLD.approver_id, OLD.key_schedule_active, OLD.key_schedule_completed, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_item_after_insert AFTER INSERT ON dbp_key_schedule_item FOR EACH ROW
    INSERT INTO dbp_key_schedule_item_history (key_schedule_item_history_action, key_schedule_item_id, key_id, key_schedule_id, last_changed_by)
    VALUES ('INSERT', NEW.key_schedule_item_id, NEW.key_id, NEW.key_schedule_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_item_after_update AFTER UPDATE ON dbp_key_schedule_item FOR EACH ROW
    INSERT INTO dbp_key_schedule_item_history (key_schedule_item_history_action, key_schedule_item_id, key_id, key_schedule_id, last_changed_by)
    VALUES ('UPDATE', NEW.key_schedule_item_id, NEW.key_id, NEW.key_schedule_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_item_after_delete AFTER DELETE ON dbp_key_schedule_item FOR EACH ROW
    INSERT INTO dbp_key_schedule_item_history (key_schedule_item_history_action, key_schedule_item_id, key_id, key_schedule_id, last_changed_by)
    VALUES ('DELETE', OLD.key_schedule_item_id, OLD.key_id, OLD.key_schedule_id, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_after_insert AFTER INSERT ON dbp_key_task FOR EACH ROW
    INSERT INTO dbp_key_task_history (key_task_history_action, key_task_id, key_schedule_id, key_task_type, package_id, last_changed_by)
    VALUES ('INSERT', NEW.key_task_id, NEW.key_schedule_id, NEW.key_task_type, NEW.package_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_after_update AFTER UPDATE ON dbp_key_task FOR EACH ROW
    INSERT INTO dbp_key_task_history (key_task_history_action, key_task_id, key_schedule_id, key_task_type, package_id, last_changed_by)
    VALUES ('UPDATE', NEW.key_task_id, NEW.key_schedule_id, NEW.key_task_type, NEW.package_id, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_after_delete AFTER DELETE ON dbp_key_task FOR EACH ROW
    INSERT INTO dbp_key_task_history (key_task_history_action, key_task_id, key_schedule_id, key_task_type, package_id, last_changed_by)
    VALUES ('DELETE', OLD.key_task_id, OLD.key_schedule_id, OLD.key_task_type, OLD.package_id, OLD.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_item_after_insert AFTER INSERT ON dbp_key_task_item FOR EACH ROW
    INSERT INTO dbp_key_task_item_history (key_task_item_history_action, key_schedule_item_id, key_task_id, key_task_item_status, key_task_item_status_description, last_changed_by)
    VALUES ('INSERT', NEW.key_schedule_item_id, NEW.key_task_id, NEW.key_task_item_status, NEW.key_task_item_status_description, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_item_after_update AFTER UPDATE ON dbp_key_task_item FOR EACH ROW
    INSERT INTO dbp_key_task_item_history (key_task_item_history_action, key_schedule_item_id, key_task_id, key_task_item_status, key_task_item_status_description, last_changed_by)
    VALUES ('UPDATE', NEW.key_schedule_item_id, NEW.key_task_id, NEW.key_task_item_status, NEW.key_task_item_status_description, NEW.last_changed_by)
$$
CREATE OR REPLACE TRIGGER dbp_key_task_item_after_delete AFTER DELETE ON dbp_key_task_item FOR EACH ROW
    INSERT INTO dbp_key_task_item_history (key_task_item_history_action, key_schedule_item_id, key_task_id, key_task_item_status, key_task_item_status_description, last_changed_by)
    VALUES ('DELETE', OLD.key_schedule_item_id, OLD.key_task_id, OLD.key_task_item_status, OLD.key_task_item_status_description, OLD.last_changed_by)
$$
-- Child row deletes (so that their history triggers run)
CREATE OR REPLACE TRIGGER dbp_user_before_delete BEFORE DELETE ON dbp_user FOR EACH ROW
BEGIN
    DELETE FROM dbp_user_role WHERE user_id = OLD.user_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_dock_before_delete BEFORE DELETE ON dbp_dock FOR EACH ROW
BEGIN
    DELETE FROM dbp_dock_package WHERE dock_id = OLD.dock_id;
    DELETE FROM dbp_dock_schedule_item WHERE dock_id = OLD.dock_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_before_delete BEFORE DELETE ON dbp_dock_schedule FOR EACH ROW
BEGIN
    DELETE FROM dbp_dock_schedule_item WHERE dock_schedule_id = OLD.dock_schedule_id;
    DELETE FROM dbp_dock_task WHERE dock_schedule_id = OLD.dock_schedule_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_dock_schedule_item_before_delete BEFORE DELETE ON dbp_dock_schedule_item FOR EACH ROW
BEGIN
    DELETE FROM dbp_dock_task_item WHERE dock_schedule_item_id = OLD.dock_schedule_item_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_dock_task_before_delete BEFORE DELETE ON dbp_dock_task FOR EACH ROW
BEGIN
    DELETE FROM dbp_dock_task_item WHERE dock_task_id = OLD.dock_task_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_key_before_delete BEFORE DELETE ON dbp_key FOR EACH ROW
BEGIN
    DELETE FROM dbp_key_schedule_item WHERE key_id = OLD.key_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_before_delete BEFORE DELETE ON dbp_key_schedule FOR EACH ROW
BEGIN
    DELETE FROM dbp_key_schedule_item WHERE key_schedule_id = OLD.key_schedule_id;
    DELETE FROM dbp_key_task WHERE key_schedule_id = OLD.key_schedule_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_key_schedule_item_before_delete BEFORE DELETE ON dbp_key_schedule_item FOR EACH ROW
BEGIN
    DELETE FROM dbp_key_task_item WHERE key_schedule_item_id = OLD.key_schedule_item_id;
END
$$
CREATE OR REPLACE TRIGGER dbp_key_task_before_delete BEFORE DELETE ON dbp_key_task FOR EACH ROW
BEGIN
    DELETE FROM dbp_key_task_item WHERE key_task_id = OLD.key_task_id;
END
$$
-- last_changed_on of dbp_key_task_item (its entity writes the column on update)
CREATE OR REPLACE TRIGGER dbp_key_task_item_before_update BEFORE UPDATE ON dbp_key_task_item FOR EACH ROW
    SET NEW.last_changed_on = CURRENT_TIMESTAMP
$$
-- Seed rows
INSERT IGNORE INTO dbp_system_settings (settings_id, settings_session_timeout, last_changed_by)
VALUES (1, 10, 1)
$$
INSERT IGNORE INTO dbp_role (role_id, role_name, role_description)
VALUES (1, 'ADMIN', 'Administrator'),
       (2, 'USER_ADMIN', 'User Admin'),
       (3, 'REQUESTER', 'Requester'),
       (4, 'APPROVER', 'Approver')
$$
INSERT IGNORE INTO dbp_user (user_id, user_username, user_email, user_fullname, user_lastname, user_number,
    user_password, user_salt, user_iterator, user_suspended, user_validator_a, user_validator_b, last_changed_by)
VALUES (1, 'system', 'system@localhost', 'System', 'System', NULL,
    'oB5yNIsVxwIO91/Cb1eu1IIFLHVIoQYwrHN5pkSREf0=', 'clFV3QdWi6uJ4fwdFtnU6wRet4nX1UUj', 5000, 0, 1, 1, 1)
$$
INSERT INTO dbp_user (user_id, user_username, user_email, user_fullname, user_lastname, user_number,
    user_password, user_salt, user_iterator, user_suspended, user_validator_a, user_validator_b, last_changed_by)
SELECT 2, 'admin', 'admin@localhost', 'Administrator', 'Administrator', NULL,
    'DRCeG04rgE8Me+vXb/DEmY2yLSNE/TUVdg4ree7VmbM=', 'p1Gip5HhUPkOWvxtdOvDyt5CFJdZhyxY', 5000, 0, 1, 1, 1
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM dbp_user WHERE user_id <> 1)
$$
INSERT INTO dbp_user_role (user_id, role_id, last_changed_by)
SELECT 2, role_id, 1 FROM dbp_role
WHERE role_id IN (1, 2)
    AND EXISTS (SELECT 1 FROM dbp_user WHERE user_id = 2 AND user_username = 'admin')
    AND NOT EXISTS (SELECT 1 FROM dbp_user_role)
$$
-- A second USER_ADMIN (user useradmin, password useradmin123): a created user is activated by a
-- user admin other than its creator, and the last two USER_ADMIN holders are kept
INSERT INTO dbp_user (user_username, user_email, user_fullname, user_lastname, user_number,
    user_password, user_salt, user_iterator, user_suspended, user_validator_a, user_validator_b, last_changed_by)
SELECT 'useradmin', 'useradmin@localhost', 'User Administrator', 'User Administrator', NULL,
    'aL/cIcoWfM6E4yTARmSEPzb2Zr7uDIZSWoOeeE9k078=', 'g5qoRY6Mg/Il0SABG+fVjYZAofTWpeLc', 5000, 0, 1, 1, 1
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM dbp_user WHERE user_username = 'useradmin')
$$
INSERT INTO dbp_user_role (user_id, role_id, last_changed_by)
SELECT u.user_id, 2, 1 FROM dbp_user u
WHERE u.user_username = 'useradmin' AND NOT EXISTS (SELECT 1 FROM dbp_user_role r WHERE r.user_id = u.user_id)
$$
