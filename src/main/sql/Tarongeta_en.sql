-- Static data for the default (English) locale, copied on first start by StaticDatabaseHandler
-- (asset Tarongeta_en.sqlite). Code values (ages, levels, criteria names, YES/NO) are the exact
-- strings AgeHelper and LevelHelper compare with; every other text is English.
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Dictionary ------------------------------------------------------------------------------------
CREATE TABLE ZDICTIONARY (
  Z_PK INTEGER PRIMARY KEY,
  ZTERM TEXT,
  ZTERMDESCRIPTION TEXT,
  ZWHATTODO TEXT
);
INSERT INTO ZDICTIONARY (Z_PK, ZTERM, ZTERMDESCRIPTION, ZWHATTODO) VALUES
 (1, 'Bronchiolitis', 'A viral infection of the small airways of the lungs, common in babies under one year.', 'Clear the nose, offer small frequent feeds and see a doctor if breathing becomes fast or hard.'),
 (2, 'Cólico', 'Long bouts of crying in a healthy baby, usually in the evening, in the first three months.', 'Hold and rock the baby, keep a calm routine and see a doctor if the baby does not feed or gain weight.'),
 (3, 'Common cold', 'A mild viral infection of the nose and throat.', 'Clear the nose with saline drops and offer feeds often.'),
 (4, 'Croup', 'A swelling of the voice box that causes a barking cough and a hoarse voice.', 'Keep the baby calm and upright; seek urgent care if there is noisy breathing at rest.'),
 (5, 'Dehydration', 'Loss of too much body water, often from vomiting, diarrhoea or fever.', 'Offer small, frequent feeds or oral rehydration solution and watch the number of wet nappies.'),
 (6, 'Exantema súbito', 'A viral illness with three days of high fever followed by a pink rash when the fever goes.', 'Treat the fever; the rash needs no treatment and fades in a few days.'),
 (7, 'Febrile seizure', 'A fit caused by a quick rise in temperature in a young child.', 'Lay the child on the side, do not put anything in the mouth and call emergency services.'),
 (8, 'Jaundice', 'A yellow colour of the skin and eyes caused by bilirubin, common in the first week of life.', 'Feed often and show the baby to a doctor if the yellow colour spreads or lasts more than two weeks.'),
 (9, 'Meningitis', 'An infection of the membranes around the brain and spinal cord.', 'This is an emergency: call emergency services at once.'),
 (10, 'Otitis', 'An infection of the middle ear, often after a cold.', 'Give pain relief and see a doctor if the pain or fever lasts more than two days.');

-- Synonyms: ZDICTIONARYTERM 'YES' rows name a dictionary term in ZSYMPTOMNAME, 'NO' rows name a
-- symptom in ZSYMPTOMNAME.
CREATE TABLE ZSYNONYM (
  Z_PK INTEGER PRIMARY KEY,
  ZSYMPTOMNAME TEXT,
  ZSYNONYM TEXT,
  ZDICTIONARYTERM TEXT
);
INSERT INTO ZSYNONYM (Z_PK, ZSYMPTOMNAME, ZSYNONYM, ZDICTIONARYTERM) VALUES
 (1, 'Bronchiolitis', 'Bronchiolitis', 'YES'),
 (2, 'Bronchiolitis', 'RSV infection', 'YES'),
 (3, 'Cólico', 'Cólico', 'YES'),
 (4, 'Cólico', 'Infant colic', 'YES'),
 (5, 'Common cold', 'Common cold', 'YES'),
 (6, 'Common cold', 'Catarrh', 'YES'),
 (7, 'Croup', 'Croup', 'YES'),
 (8, 'Croup', 'Laryngitis', 'YES'),
 (9, 'Dehydration', 'Dehydration', 'YES'),
 (10, 'Exantema súbito', 'Exantema súbito', 'YES'),
 (11, 'Exantema súbito', 'Roseola', 'YES'),
 (12, 'Febrile seizure', 'Febrile seizure', 'YES'),
 (13, 'Febrile seizure', 'Convulsion', 'YES'),
 (14, 'Jaundice', 'Jaundice', 'YES'),
 (15, 'Meningitis', 'Meningitis', 'YES'),
 (16, 'Otitis', 'Otitis', 'YES'),
 (17, 'Otitis', 'Ear infection', 'YES'),
 (18, 'Impetigo', 'Impetigo', 'YES'),
 (19, 'Breathing difficulty', 'Breathing difficulty', 'NO'),
 (20, 'Breathing difficulty', 'Shortness of breath', 'NO'),
 (21, 'Cough', 'Cough', 'NO'),
 (22, 'Cough', 'Chesty cough', 'NO'),
 (23, 'Crying', 'Crying', 'NO'),
 (24, 'Crying', 'Cólico', 'NO'),
 (25, 'Fever', 'Fever', 'NO'),
 (26, 'Fever', 'High temperature', 'NO'),
 (27, 'Hiccups', 'Hiccups', 'NO'),
 (28, 'Jaundice', 'Jaundice', 'NO'),
 (29, 'Jaundice', 'Yellow skin', 'NO'),
 (30, 'Rash', 'Rash', 'NO'),
 (31, 'Rash', 'Spots on the skin', 'NO'),
 (32, 'Vomiting', 'Vomiting', 'NO'),
 (33, 'Vomiting', 'Being sick', 'NO');

-- Development milestones: phase by ZDAYWARNING (<=29, <=89, <=173, above); a day of 0 turns that
-- threshold off. ZDAYALERTEND: -1 from the date on, -2 from the date for a period, else that date.
CREATE TABLE ZMILESTONE (
  Z_PK INTEGER PRIMARY KEY,
  ZDAYALERTBEGIN INTEGER,
  ZDAYALERTEND INTEGER,
  ZDAYWARNING INTEGER,
  ZMILESTONEDESCRIPTION TEXT,
  ZMILESTONETYPE TEXT,
  ZNAME TEXT
);
INSERT INTO ZMILESTONE (Z_PK, ZDAYALERTBEGIN, ZDAYALERTEND, ZDAYWARNING, ZMILESTONEDESCRIPTION, ZMILESTONETYPE, ZNAME) VALUES
 (1, 0, 0, 0, 'The baby latches on and feeds without choking.', 'Feeding', 'Sucks and swallows well'),
 (2, 21, -1, 7, 'Lying on the tummy, the baby lifts the head for a moment.', 'Motor', 'Lifts head briefly on tummy'),
 (3, 45, -2, 29, 'The baby blinks or startles at a sudden loud noise.', 'Hearing', 'Startles at loud sounds'),
 (4, 60, -1, 45, 'The baby smiles when you smile and talk to it.', 'Social', 'Smiles back at you'),
 (5, 120, -2, 89, 'The baby follows a toy moved slowly from side to side.', 'Vision', 'Follows a toy with the eyes'),
 (6, 120, -1, 90, 'Held upright, the baby keeps the head steady without support.', 'Motor', 'Holds head steady'),
 (7, 200, 0, 173, 'The baby laughs out loud when played with.', 'Social', 'Laughs out loud'),
 (8, 270, -1, 180, 'The baby sits on the floor without support for a few seconds.', 'Motor', 'Sits without support'),
 (9, 365, -2, 300, 'The baby babbles and says mama or papa.', 'Language', 'Says mama or papa');

-- Symptoms ----------------------------------------------------------------------------------------
-- ZAGE: 'Recién nacido', '1 - 3 m', '+ de 3 m' or 'TODOS'. ZFEVER and ZMINIMUM: 'ROJO',
-- 'AMARILLO', 'VERDE', 'CRITERIOS' or 'NO'. ZGENERALCRITERIADESCRIPTION: 'Recién nacido',
-- 'Niño enfermo' or 'NO'.
CREATE TABLE ZSYMPTOMGENERALCRITERIA (
  Z_PK INTEGER PRIMARY KEY,
  ZGROUPID INTEGER,
  ZAGE TEXT,
  ZFEVER TEXT,
  ZGENERALCRITERIADESCRIPTION TEXT,
  ZGREENHINT TEXT,
  ZGROUPNAME TEXT,
  ZHELP TEXT,
  ZMINIMUM TEXT,
  ZREDHINT TEXT,
  ZSYMPTOMNAME TEXT,
  ZYELLOWHINT TEXT
);
INSERT INTO ZSYMPTOMGENERALCRITERIA (Z_PK, ZGROUPID, ZGROUPNAME, ZAGE, ZSYMPTOMNAME, ZFEVER, ZMINIMUM, ZGENERALCRITERIADESCRIPTION, ZHELP, ZREDHINT, ZYELLOWHINT, ZGREENHINT) VALUES
 (1, 1, 'Breathing', 'TODOS', 'Breathing difficulty', 'NO', 'ROJO', 'NO', 'Bronchiolitis' || char(10) || 'Croup', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (2, 1, 'Breathing', 'TODOS', 'Cough', 'AMARILLO', 'VERDE', 'NO', 'Bronchiolitis' || char(10) || 'Croup' || char(10) || 'Common cold', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (3, 2, 'General', '1 - 3 m', 'Crying', 'NO', 'AMARILLO', 'Niño enfermo', 'Meningitis' || char(10) || 'Cólico', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (4, 2, 'General', 'TODOS', 'Fever', 'CRITERIOS', 'VERDE', 'NO', 'Otitis' || char(10) || 'Febrile seizure', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (5, 2, 'General', 'TODOS', 'Hiccups', 'NO', 'VERDE', 'NO', '', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (6, 3, 'Skin', 'Recién nacido', 'Jaundice', 'NO', 'VERDE', 'Recién nacido', 'Jaundice' || char(10) || 'Dehydration', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (7, 3, 'Skin', 'TODOS', 'Rash', 'ROJO', 'VERDE', 'NO', 'Exantema súbito' || char(10) || 'Meningitis', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.'),
 (8, 4, 'Digestive', '+ de 3 m', 'Vomiting', 'CRITERIOS', 'VERDE', 'NO', 'Dehydration', 'Call emergency services now.', 'See a doctor today.', 'Watch the baby at home.');

-- Questions per symptom and age. ZHELP: dictionary terms, one per line.
CREATE TABLE ZSPECIFICCRITERIA (
  Z_PK INTEGER PRIMARY KEY,
  ZAGE TEXT,
  ZSYMPTOMNAME TEXT,
  ZLEVEL TEXT,
  ZSPECIFICCRITERIADESCRIPTION TEXT,
  ZHELP TEXT
);
INSERT INTO ZSPECIFICCRITERIA (Z_PK, ZAGE, ZSYMPTOMNAME, ZLEVEL, ZSPECIFICCRITERIADESCRIPTION, ZHELP) VALUES
 (1, 'TODOS', 'Breathing difficulty', 'ROJO', 'Lips or face turn blue, or the ribs sink in with each breath', 'Bronchiolitis' || char(10) || 'Croup'),
 (2, 'TODOS', 'Cough', 'ROJO', 'Breathing very fast or with pauses', 'Bronchiolitis'),
 (3, 'TODOS', 'Cough', 'AMARILLO', 'Barking cough with a hoarse voice', 'Croup'),
 (4, 'TODOS', 'Cough', 'VERDE', 'Mild cough with a runny nose, feeding well', 'Common cold' || char(10) || 'Otitis'),
 (5, 'Recién nacido', 'Cough', 'ROJO', 'Any cough in a baby under one month old', 'Bronchiolitis'),
 (6, '1 - 3 m', 'Crying', 'ROJO', 'Weak or moaning cry and the baby cannot be comforted', 'Meningitis'),
 (7, '1 - 3 m', 'Crying', 'VERDE', 'Crying in the evening that settles when the baby is held', 'Cólico'),
 (8, 'TODOS', 'Fever', 'AMARILLO', 'Fever for more than 48 hours', 'Otitis'),
 (9, 'TODOS', 'Fever', 'VERDE', 'Fever comes down with paracetamol and the baby plays and feeds', 'Febrile seizure'),
 (10, 'TODOS', 'Fever', 'CRITERIOS', 'Temperature taken under the arm', 'Febrile seizure'),
 (11, 'Recién nacido', 'Jaundice', 'AMARILLO', 'Yellow colour reaching the belly or the legs', 'Jaundice'),
 (12, 'Recién nacido', 'Jaundice', 'VERDE', 'Slight yellow colour of the face only, feeding well', 'Jaundice' || char(10) || 'Dehydration'),
 (13, 'TODOS', 'Rash', 'VERDE', 'Small pink spots that fade when pressed, after three days of fever', 'Exantema súbito'),
 (14, '+ de 3 m', 'Vomiting', 'ROJO', 'Vomit is green or contains blood', 'Dehydration');

-- Gravity summaries: one for newborns, one for every other age.
CREATE TABLE ZGENERALCRITERIA (
  Z_PK INTEGER PRIMARY KEY,
  ZCRITERIANAME TEXT,
  ZCRITERIADESCRIPTION TEXT,
  ZLEVEL TEXT
);
INSERT INTO ZGENERALCRITERIA (Z_PK, ZCRITERIANAME, ZCRITERIADESCRIPTION, ZLEVEL) VALUES
 (1, 'Recién nacido', 'Does the baby show any of these signs?' || char(10) || 'Refuses feeds' || char(10) || 'Very sleepy or hard to wake' || char(10) || 'Temperature above 38 °C or below 36 °C', 'ROJO'),
 (2, 'Niño enfermo', 'Does the baby show any of these signs?' || char(10) || 'Pale or mottled skin' || char(10) || 'Fewer wet nappies than usual' || char(10) || 'Unusually drowsy', 'AMARILLO');
