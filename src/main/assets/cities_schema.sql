CREATE TABLE cities (
    label TEXT NOT NULL,
    lat REAL NOT NULL,
    lon REAL NOT NULL
);
