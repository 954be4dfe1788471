DROP TABLE IF EXISTS item;
CREATE TABLE item (id INT PRIMARY KEY, company_id BIGINT, name VARCHAR(20), parent_id INT);
INSERT INTO item VALUES (1, 1, 'desk', NULL), (2, 1, 'lamp', 1), (3, 2, 'chair', NULL), (4, 2, 'shelf', 1);
