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

-- Rain gauges (SYNOP, Zenleza) and hydrometric stations.
CREATE TABLE IF NOT EXISTS pluviometres (
  codepluviometre integer PRIMARY KEY,
  identifiant text,
  nom text,
  x double precision,
  y double precision,
  altitude double precision,
  codepays text,
  loginmaj text,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS stations_hydro (
  codestation integer PRIMARY KEY,
  codehydro text
);

-- The measures that quavoTro.anorms.AnormQuavoTroDao imports, one table per category.
CREATE TABLE IF NOT EXISTS mesures_piezometrie (
  codestation integer,
  typemesure integer,
  date timestamp,
  valeur double precision,
  statut integer,
  qualification integer,
  PRIMARY KEY (codestation, typemesure, date)
);

CREATE TABLE IF NOT EXISTS mesures_pluviometrie (LIKE mesures_piezometrie INCLUDING ALL);

CREATE TABLE IF NOT EXISTS mesures_hydrometrie (LIKE mesures_piezometrie INCLUDING ALL);
