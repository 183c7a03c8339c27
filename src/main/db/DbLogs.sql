-- DbLogs: device log (LogEntry).
CREATE TABLE LOGS (
    _id        INTEGER PRIMARY KEY AUTOINCREMENT,
    Level      INTEGER,
    Tag        TEXT,
    Message    TEXT,
    StackTrace TEXT,
    Inserted   INTEGER
);
