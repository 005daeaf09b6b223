-- Tables of the request log, written by WebLogDB2Client (IECommLogging_Class) through JDBC,
-- one INSERT ... VALUES per line with the columns in this order:
--   DB5 statistics line, DA9 browser line, DB1 free-form messages, EV4 transaction
--   statistics, MP4 statistics line of a long-running request.
-- The statements may run on every connection, e.g. with H2:
--   loggingJDBCURL=jdbc:h2:./logs/ecommlog;INIT=RUNSCRIPT FROM 'classpath:ecomm-logging.sql'

CREATE TABLE IF NOT EXISTS DB5 (
    LOG_LINKING_ID            VARCHAR(40),
    PROCESS_TIMESTAMP         CHAR(26),
    REMOTE_IP_ADDRESS         VARCHAR(45),
    SERVER_NAME               VARCHAR(100),
    SERVICE_NAME              VARCHAR(100),
    CLASS_NAME                VARCHAR(50),
    TEMPLATE_DIRECTORY        VARCHAR(100),
    SCREEN_NAME               VARCHAR(30),
    USER_ID                   VARCHAR(100),
    APPLICATION_SPECIFIC_ID1  VARCHAR(100),
    APPLICATION_SPECIFIC_ID2  VARCHAR(100),
    APPLICATION_SPECIFIC_ID3  VARCHAR(100),
    RUN_TIME                  BIGINT,
    ECOMM_INIT_TIME           BIGINT,
    ECOMM_FORM_DATA_TIME      BIGINT,
    ECOMM_DATA_TIME           BIGINT,
    ECOMM_START_RESPONSE_TIME BIGINT,
    ECOMM_CLEAN_UP_TIME       BIGINT,
    APP_RUN_TIME              BIGINT,
    APP_INIT_TIME             BIGINT,
    APP_PARSE_TIME            BIGINT,
    APP_LOAD_SESSION_TIME     BIGINT,
    APP_SAVE_SESSION_TIME     BIGINT,
    OUTPUT_BUFFER_LENGTH      BIGINT,
    REQUEST_SUCCESSFUL        CHAR(1),
    JSP_REQUEST               CHAR(1),
    JVM_NAME                  VARCHAR(20),
    JAVA_SCRIPT_CODE          CHAR(1)
);

CREATE TABLE IF NOT EXISTS DA9 (
    LOG_LINKING_ID            VARCHAR(40),
    PROCESS_TIMESTAMP         CHAR(26),
    SERVICE_NAME              VARCHAR(100),
    TEMPLATE_DIRECTORY        VARCHAR(100),
    BROWSER_TYPE              VARCHAR(250),
    SCHEME                    VARCHAR(10),
    HTTP_METHOD               VARCHAR(10),
    CONTENT_TYPE              VARCHAR(75),
    COOKIES                   CHAR(1),
    SSL_KEY_SIZE              INTEGER
);

CREATE TABLE IF NOT EXISTS DB1 (
    LOG_LINKING_ID            VARCHAR(40),
    PROCESS_TIMESTAMP         CHAR(26),
    SEQUENCE_NUMBER           INTEGER,
    SERVICE_NAME              VARCHAR(100),
    TEMPLATE_DIRECTORY        VARCHAR(100),
    MESSAGE_CODE              VARCHAR(25),
    MESSAGE_TEXT              VARCHAR(1000),
    MESSAGE_SHORT_TEXT        VARCHAR(25)
);

CREATE TABLE IF NOT EXISTS EV4 (
    LOG_LINKING_ID            VARCHAR(40),
    PROCESS_TIMESTAMP         CHAR(26),
    SEQUENCE_NUMBER           INTEGER,
    TRANSACTION_NAME          VARCHAR(100),
    TRANSACTION_TIME          BIGINT,
    REQUEST_WAIT_TIME         BIGINT,
    SECURITY_CHECK_TIME       BIGINT,
    HOST_TIME                 BIGINT
);

CREATE TABLE IF NOT EXISTS MP4 (
    LOG_LINKING_ID            VARCHAR(40),
    PROCESS_TIMESTAMP         CHAR(26),
    REMOTE_IP_ADDRESS         VARCHAR(45),
    SERVER_NAME               VARCHAR(100),
    SERVICE_NAME              VARCHAR(100),
    CLASS_NAME                VARCHAR(50),
    TEMPLATE_DIRECTORY        VARCHAR(100),
    SCREEN_NAME               VARCHAR(30),
    USER_ID                   VARCHAR(100),
    APPLICATION_SPECIFIC_ID1  VARCHAR(100),
    APPLICATION_SPECIFIC_ID2  VARCHAR(100),
    APPLICATION_SPECIFIC_ID3  VARCHAR(100),
    TRACKABLE_RUN_TIME        BIGINT,
    JVM_NAME                  VARCHAR(100)
);
