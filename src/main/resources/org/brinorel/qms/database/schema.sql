CREATE TABLE IF NOT EXISTS qms_user (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	password VARCHAR(255) NOT NULL,
	first_name VARCHAR(100),
	last_name VARCHAR(100),
	email VARCHAR(255),
	expiration_date DATE NOT NULL,
	lock_counter INT NOT NULL DEFAULT 0,
	security_question_lock_counter INT NOT NULL DEFAULT 0,
	super_user BOOLEAN NOT NULL DEFAULT FALSE,
	termination_reason VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS qms_security_question (
	user_id VARCHAR(64) NOT NULL,
	hint_question VARCHAR(255) NOT NULL,
	hint_answer VARCHAR(512) NOT NULL,
	PRIMARY KEY (user_id, hint_question),
	FOREIGN KEY (user_id) REFERENCES qms_user (id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS qms_security_role (
	user_id VARCHAR(64) NOT NULL,
	description VARCHAR(100) NOT NULL,
	PRIMARY KEY (user_id, description),
	FOREIGN KEY (user_id) REFERENCES qms_user (id) ON DELETE CASCADE
)
