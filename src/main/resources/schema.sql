-- Tables and sequences of the alert service, for PostgreSQL. Safe to apply again.

-- Alerts, one jsonb document each; the DAO gives the id.
CREATE TABLE IF NOT EXISTS alerts (
    id serial PRIMARY KEY,
    data jsonb NOT NULL
);

-- Notification policies, one jsonb document each, keyed by a UUID written as text.
CREATE TABLE IF NOT EXISTS notification_policies (
    id text PRIMARY KEY,
    data jsonb NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS notification_policies_id_seq;

-- Key-value stores; the inserts list no columns, so the column order matters.
CREATE TABLE IF NOT EXISTS global_vars (
    variable text PRIMARY KEY,
    value text
);

CREATE TABLE IF NOT EXISTS system_config (
    name text PRIMARY KEY,
    value text
);

-- Log events.
CREATE TABLE IF NOT EXISTS user_messages (
    id bigserial PRIMARY KEY,
    message_id text NOT NULL,
    timestamp timestamptz NOT NULL,
    type text NOT NULL,
    message text NOT NULL,
    state text,
    action text,
    affected text,
    source_object text,
    subsystem text,
    controller text
);

CREATE TABLE IF NOT EXISTS support_messages (
    id bigserial PRIMARY KEY,
    message_id text NOT NULL,
    timestamp timestamptz NOT NULL,
    type text NOT NULL,
    message text NOT NULL,
    state text,
    action text,
    affected text,
    source_object text,
    subsystem text,
    controller text
);

-- Notifications to the customer and to support, and queued SNMP traps.
CREATE TABLE IF NOT EXISTS notifications (
    id bigserial PRIMARY KEY,
    notification_policy_id text,
    message text NOT NULL,
    source varchar(200),
    severity text,
    state text,
    email_state integer,
    notifiedtimestamp timestamptz NOT NULL,
    updatetimestamp timestamptz,
    processed boolean NOT NULL DEFAULT false,
    alert_id integer,
    alert_state text
);

CREATE TABLE IF NOT EXISTS support_notifications (
    id bigserial PRIMARY KEY,
    message text NOT NULL,
    source varchar(200),
    severity text,
    email_state integer,
    notifiedtimestamp timestamptz NOT NULL,
    updatetimestamp timestamptz,
    processed boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS snmp_notifications (
    id bigserial PRIMARY KEY,
    messageid text NOT NULL,
    message text,
    notifiedtimestamp timestamptz NOT NULL,
    state integer,
    alert_id integer,
    alert_state text
);
