CREATE TABLE IF NOT EXISTS tbexp_task (
    id SERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description TEXT,
    datatype SMALLINT,
    task_type VARCHAR(50),
    status INTEGER,
    result INTEGER,
    prog_total INTEGER,
    prog_success INTEGER,
    prog_fail INTEGER,
    params TEXT,
    create_user VARCHAR(100),
    create_time TIMESTAMP,
    start_time TIMESTAMP,
    end_time TIMESTAMP,
    fail_msg TEXT
);

CREATE TABLE IF NOT EXISTS tbexp_taskunit (
    id SERIAL PRIMARY KEY,
    task_id INTEGER NOT NULL,
    unit_name VARCHAR(255),
    status INTEGER,
    result INTEGER,
    prog_total INTEGER,
    prog_success INTEGER,
    prog_fail INTEGER,
    start_time TIMESTAMP,
    end_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tbexp_taskdata (
    id SERIAL PRIMARY KEY,
    task_id INTEGER NOT NULL,
    task_unit_id INTEGER NOT NULL,
    data_name VARCHAR(255),
    data_type SMALLINT,
    status INTEGER,
    result INTEGER,
    prog_total INTEGER,
    prog_success INTEGER,
    prog_fail INTEGER,
    params BYTEA,
    fail_msg TEXT,
    start_time TIMESTAMP,
    end_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tbexp_tasklog (
    id SERIAL PRIMARY KEY,
    task_data_id INTEGER NOT NULL,
    time TIMESTAMP,
    content TEXT
);

CREATE TABLE IF NOT EXISTS tbdm_extracttemplate (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tbdm_extracttemplatelayer (
    id SERIAL PRIMARY KEY,
    template_id VARCHAR(64) NOT NULL,
    dataset_id VARCHAR(255),
    target_name VARCHAR(255),
    condition TEXT,
    data_phase VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS tbdm_extracttemplatefield (
    id SERIAL PRIMARY KEY,
    layer_id INTEGER NOT NULL,
    src_field_name VARCHAR(255),
    target_field_name VARCHAR(255),
    mapping_code VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tbdm_inputspatialdata (
    id SERIAL PRIMARY KEY,
    ds_key VARCHAR(255),
    dataset_name VARCHAR(255),
    map_no VARCHAR(100),
    metadata_path TEXT,
    meta_table_name VARCHAR(255),
    oid_field_name VARCHAR(100),
    meta_data_id VARCHAR(100)
);
