-- Stand-in for the warehouse's system relations that PostgreSQL lacks.
CREATE VIEW pg_proc_info AS SELECT proname, proargmodes, proallargtypes FROM pg_proc;
CREATE TABLE stv_slices (node integer, slice integer);
INSERT INTO stv_slices VALUES (0, 0);
