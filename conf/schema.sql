-- The plainest tables that the jobs read and write. Applied by stubs/services at every start.

CREATE TABLE IF NOT EXISTS reseaux (
  codereseau integer PRIMARY KEY,
  libelle text,
  mnemonique text,
  finalite text,
  commentaire text
);

CREATE TABLE IF NOT EXISTS jobs (
  id integer PRIMARY KEY,
  nom text,
  login text,
  parametres text,
  job_type text,
  planification text
);

-- Job bookkeeping, used by the JobLogUtil and JobExecutionDao stand-ins.
CREATE TABLE IF NOT EXISTS job_executions (
  id bigint PRIMARY KEY,
  job_id integer,
  status text,
  date timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS job_logs (
  id serial PRIMARY KEY,
  job_execution_id bigint,
  date timestamp DEFAULT now(),
  state text,
  value text,
  station text,
  file_name text
);
