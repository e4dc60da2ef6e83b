-- API grants: client_key 'anonymous' for anonymous callers, a client key with no account for a client, or an account;
-- daily_limit is the number of calls a day, none when NULL.
CREATE TABLE IF NOT EXISTS api_grant (
	uri VARCHAR(255) NOT NULL,
	client_key VARCHAR(128),
	account VARCHAR(128),
	daily_limit INT
);

-- One row for each decision of the filters; status is Y (passed) or N (refused).
CREATE TABLE IF NOT EXISTS api_invoke_log (
	uri VARCHAR(255),
	client_key VARCHAR(128),
	account VARCHAR(128),
	ip VARCHAR(64),
	status VARCHAR(1),
	cause VARCHAR(512),
	create_time TIMESTAMP
);
