-- The table the statistics collectors write to; each writes the columns it knows.
create table smppstats (
  rdate int not null,           -- YYYYMMDD
  tm datetime(3) not null,
  direction char(1) not null,   -- I in, O out, E error
  abonentaddr varchar(64),
  sourceaddr varchar(64),
  message text,
  conn_name varchar(64),
  operator varchar(64),
  ussdop int
);
