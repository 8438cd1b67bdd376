-- The plainest tables that the jobs read and write. Applied by stubs/services at every start.

CREATE TABLE IF NOT EXISTS reseaux (
  codereseau integer PRIMARY KEY,
  libelle text,
  mnemonique text,
  finalite text,
  commentaire text,
  codesandre text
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

-- Water quality: stations, points, operations, samples (the per-station analyses_<code> tables are
-- created by the analysis DAOs).
CREATE TABLE IF NOT EXISTS qualitometres (
  codequalitometre double precision PRIMARY KEY,
  codebss text,
  nom text,
  nature double precision,
  datecreation timestamp,
  datefin timestamp,
  x double precision,
  y double precision,
  projection double precision,
  altitude double precision,
  commentaire text,
  commune text,
  designation text,
  finalite text,
  typepoint text,
  bassin double precision,
  jobexecutionid integer,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
  codequalitometre integer,
  codeoperation integer,
  datedebut timestamp,
  heuredebut timestamp,
  datefin timestamp,
  heurefin timestamp,
  commentaires text,
  codepoint double precision,
  codeproducteur double precision,
  codepreleveur double precision,
  supportbiologique double precision,
  qualification double precision,
  statut double precision,
  localisation text,
  codecampagne double precision,
  datemaj timestamp,
  jobexecutionid integer,
  codedeterminateur double precision,
  protocolebiologique double precision,
  contactpreleveur double precision,
  contactdeterminateur double precision,
  accreditation text,
  loginmaj text
);

CREATE TABLE IF NOT EXISTS prelevements (
  numprelevement double precision,
  codequalitometre double precision,
  datedebut timestamp,
  heuredebut timestamp,
  commentaire text,
  codeproducteurprincipal double precision,
  referenceproducteurprincipal text,
  codesupportprincipal text,
  codeoperation double precision,
  niveaupiezoavantprelevement text,
  representativite integer,
  operateur text,
  profdebut integer,
  proffin integer,
  codemethodefractionprincipal text,
  zoneverticale text,
  codelaboprincipal double precision,
  numlaboprincipal text,
  referencelaboprincipal text,
  codefractionprincipal text
);

CREATE TABLE IF NOT EXISTS prelevements_echantillons (
  numechantillon double precision,
  numprelevement double precision,
  datedebut timestamp,
  heuredebut timestamp,
  reference text,
  commentaire text,
  methodeconservation text,
  codequalitometre double precision
);

CREATE TABLE IF NOT EXISTS prelevements_finalites (
  numprelevement double precision,
  codefinalite text,
  codequalitometre double precision
);

CREATE TABLE IF NOT EXISTS analyses_parametres (
  code text PRIMARY KEY,
  nom text,
  datecreation timestamp,
  datemaj timestamp,
  etat text,
  codesiseau text,
  jobexecutionid bigint
);

-- Used by the quality stand-ins only.
CREATE TABLE IF NOT EXISTS qualitometer_points (
  codequalitometre double precision,
  codepoint double precision,
  profdebut double precision,
  proffin double precision,
  datedebut timestamp,
  datefin timestamp,
  commentaire text,
  x double precision,
  y double precision,
  projection double precision,
  code text,
  nom text
);

CREATE TABLE IF NOT EXISTS qualitometer_events (codequalitometre double precision, numero integer, date timestamp, commentaire text);
CREATE TABLE IF NOT EXISTS qualitometer_environment_measures (
  codequalitometre double precision, date timestamp, codeparametre double precision, codeunite text, typ integer
);
CREATE TABLE IF NOT EXISTS station_watermasses (
  codequalitometre double precision, codemassedeau text, datedebut timestamp, datefin timestamp
);
CREATE TABLE IF NOT EXISTS station_contributors (station_id double precision, internal_reference text);

-- Referentials, used by the referential stand-ins only.
CREATE TABLE IF NOT EXISTS units (code text PRIMARY KEY, nom text, symbole text, datemaj timestamp, valide text, jobexecutionid bigint);
CREATE TABLE IF NOT EXISTS fractions (code text PRIMARY KEY, nom text, support text, datemaj timestamp, importencours text, jobexecutionid bigint);
CREATE TABLE IF NOT EXISTS methods (code text PRIMARY KEY, nom text, datemaj timestamp, statut text, jobexecutionid bigint);
CREATE TABLE IF NOT EXISTS supports (code text PRIMARY KEY, nom text, datemaj timestamp, statut text, jobexecutionid bigint);
CREATE TABLE IF NOT EXISTS watersheds (id serial PRIMARY KEY, code text, nom text);
CREATE TABLE IF NOT EXISTS watermasses (code text PRIMARY KEY, codeeu text, nom text);
CREATE TABLE IF NOT EXISTS cities (code text PRIMARY KEY, nom text);
CREATE TABLE IF NOT EXISTS contributors (
  id serial PRIMARY KEY, nom text, siret text, norsavo text, jobexecutionid bigint, login text, datemaj timestamp
);
CREATE TABLE IF NOT EXISTS norsavo_codes (field text, code integer, name text, reference text, PRIMARY KEY (field, code));
CREATE TABLE IF NOT EXISTS codes_norsavo_referentiel (champ text PRIMARY KEY, code text, referentiel text, datemaj timestamp, majsandre text, usermaj text);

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

-- Installations, distribution and production units, station links: used by their stand-ins only.
CREATE TABLE IF NOT EXISTS installations (
  id serial PRIMARY KEY, code text, nom text, type_installation integer, commune text, jobexecutionid integer
);
CREATE TABLE IF NOT EXISTS distribution_units (id serial PRIMARY KEY, code text, nom text);
CREATE TABLE IF NOT EXISTS production_units (id serial PRIMARY KEY, code text, nom text);
CREATE TABLE IF NOT EXISTS station_links (code text, station_type bigint, linked_code text, linked_type bigint);

-- Piezometers (alvoria job): the code, and the other (old or new) BSS code. Used by the piezometry stand-ins only.
CREATE TABLE IF NOT EXISTS piezometers (id integer PRIMARY KEY, code text, bss_code text);

-- Links between stations and networks, used by the station stand-ins only.
CREATE TABLE IF NOT EXISTS station_networks (station_type text, id_station integer, id_network integer);

-- Station landmarks, altimetry systems and usages, used by the station stand-ins only.
CREATE TABLE IF NOT EXISTS station_landmarks (
  station_type text, station_id integer, start_date timestamp, end_date timestamp, height double precision, comment text
);
CREATE TABLE IF NOT EXISTS station_altimetry_systems (
  station_type text, station_id integer, start_date timestamp, end_date timestamp, altitude double precision, comment text
);
CREATE TABLE IF NOT EXISTS station_usages (
  station_type text, station_id integer, start_date timestamp, end_date timestamp, usage integer
);
